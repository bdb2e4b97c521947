/*
 * Lists the protection questions from a string array resource and returns the position of the
 * tapped one to the caller. Picking a row finishes with RESULT_OK and the position in
 * QUESTION_SELECT_POS. The back button and the back key both finish with RESULT_CANCELED.
 */
package com.velbebex.moments.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示私密的问题列表
 * 
 */
public class SelectQuestionActivity extends BaseActivity {

	ListView lvQuestion;
	Button btnBack;
	QuestionListAdapter questionListAdapter;
	/**
	 * Result extra key. Its value is a row index into setting_protect_pass_question_arr, so it
	 * only makes sense against that same array order.
	 */
	public static final String QUESTION_SELECT_POS = "question_select_pos";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moments_setting_select_protect_question_page);
		findViews();
	}

	private void findViews() {
		btnBack = (Button) findViewById(R.id.btnBack);
		lvQuestion = (ListView) findViewById(R.id.lvQuestion);
		// 构造问题数据
		List<String> questionTitleList = getQuestionTitleList();
		questionListAdapter = new QuestionListAdapter(this, questionTitleList, 
				R.layout.moments_setting_help_title_list_view_item);
		lvQuestion.setAdapter(questionListAdapter);
		addClickListeners();
	}

	private void addClickListeners() {
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		
		lvQuestion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The starting intent is reused as the result, so any extras it came with are
				// returned alongside the position.
				Intent mIntent = getIntent();
				if(mIntent == null){
					mIntent = new Intent();
				}
				mIntent.putExtra(QUESTION_SELECT_POS, position);
				setResult(RESULT_OK, mIntent);
				finish();
			}
		});
	}

	/**
	 * Copies the resource array into a new mutable list in the same order, so row positions equal
	 * array indices.
	 */
	private List<String> getQuestionTitleList() {
		List<String> questionTitleList = new ArrayList<String>();
		String[] questionArr = getResources().getStringArray(
				R.array.setting_protect_pass_question_arr);
		for (String question : questionArr) {
			questionTitleList.add(question);
		}
		return questionTitleList;
	}

	/**
	 * 问题的列表，自定义ListView的适配器
	 * 
	 * 
	 */
	class QuestionListAdapter extends BaseAdapter {

		Context context;
		List<String> questionTitleList;
		int layoutId;

		LayoutInflater inflater;

		/**
		 * Keeps the given list itself rather than a copy, and prepares an inflater for rows of
		 * layoutId.
		 */
		public QuestionListAdapter(Context context,
				List<String> questionTitleList, int layoutId) {
			this.context = context;
			this.questionTitleList = questionTitleList;
			this.layoutId = layoutId;
			this.inflater = LayoutInflater.from(context);
		}

		public List<String> getQuestionTitleList() {
			return questionTitleList;
		}

		/**
		 * With no list yet, the given one is taken as is. Otherwise the current list is emptied
		 * and refilled with all the items, and a null argument leaves it untouched.
		 */
		public void setQuestionTitleList(List<String> questionTitleList) {
			if (this.questionTitleList == null) {
				this.questionTitleList = questionTitleList;
			} else {
				if (questionTitleList != null) {
					this.questionTitleList.clear();
					this.questionTitleList.addAll(questionTitleList);
				}
			}
		}

		@Override
		public int getCount() {
			return questionTitleList.size();
		}

		@Override
		public Object getItem(int position) {
			return questionTitleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, so the id passed to onItemClick equals the position.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only a new row is inflated; either way the title is set
			// again from the list.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
			}
			TextView tvTitle = (TextView) convertView
					.findViewById(R.id.tvTitle);
			String title = questionTitleList.get(position);
			tvTitle.setText(title);
			return convertView;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key cancels just like the back button.
		boolean result = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK: {
			setResult(RESULT_CANCELED);
			finish();
			result = true;
			break;
		}
		default: {
			result = super.onKeyDown(keyCode, event);
		}
		}
		return result;
	}

}
