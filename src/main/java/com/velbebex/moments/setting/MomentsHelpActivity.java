/*
 * Lists help question titles from a string array resource, and tapping one opens the help content
 * screen with the tapped position passed under HELP_TITLE_POS. The layout comes from the theme
 * skin, with the built-in layout as a fallback, as on the other setting screens. The adapter
 * starts with an empty list, and the titles are loaded in onStart, which runs after onCreate and
 * again on every later start.
 */
package com.velbebex.moments.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.velbebex.moments.BaseActivity;
import com.velbebex.moments.R;
import com.velbebex.moments.theme.ThemeUtil;
import com.velbebex.moments.util.Util;

import java.util.ArrayList;
import java.util.List;

public class MomentsHelpActivity extends BaseActivity {
	/**
	 * Extra key that carries the tapped list position to the content screen.
	 */
	public static final String HELP_TITLE_POS = "help_title_pos";
	
	ListView lvHelp;
	Button btnBack;
	
	List<String> helpTitleList;
	HelpListAdapter helpAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = ThemeUtil.getSkinLayoutByActivity(this, 1017);
		if (view != null) {
			try {
				setContentView(view);
			} catch (Exception e) {
				setContentView(R.layout.setting_moments_help);
			}
		} else {
			setContentView(R.layout.setting_moments_help);
		}
		
		try {
			init();
		} catch (Exception e) {
			setContentView(R.layout.setting_moments_help);
			init();
		}
		
		// Runs after init, because the listener is attached to lvHelp, which init assigns.
		addClickListeners();
	}
	
	private void init() {
		lvHelp = (ListView)this.findViewById(R.id.lvHelpTitle);
		
		// This same list object is handed to the adapter, so filling it through setHelpTitleList
		// also changes this field.
		helpTitleList = new ArrayList<String>();
		helpAdapter = new HelpListAdapter(this, helpTitleList, R.layout.moments_setting_help_title_list_view_item);
		lvHelp.setAdapter(helpAdapter);
		
		//配置点击监听
		btnBack = (Button)this.findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MomentsHelpActivity.this.finish();
			}
		});
	}
	
	protected void onDestroy() {
		super.onDestroy();
		Log.v("nanoha", "onDestory MomentsHelpActivity");
		Util.unbindDrawables(findViewById(R.id.rootLayout));
		System.gc();
	};
	
	private void addClickListeners() {
		lvHelp.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent mIntent = new Intent(MomentsHelpActivity.this, MomentsHelpContentShowActivity.class);
				mIntent.putExtra(HELP_TITLE_POS, position);
				MomentsHelpActivity.this.startActivity(mIntent);
				// Build.VERSION.SDK is parsed from a string; the slide transition is applied to
				// the screen just started.
				if (Integer.valueOf(Build.VERSION.SDK) >= Build.VERSION_CODES.ECLAIR) {
					overridePendingTransition(R.anim.right_in,R.anim.left_out);
				}
			};
		});
	}
	
	
	@Override
	protected void onStart() {
		// Titles are reloaded on every start; because setHelpTitleList clears before adding,
		// repeated starts do not duplicate rows.
		initHelpTitleList();
		super.onStart();
	}
	
	private void initHelpTitleList() {
		// This local list shadows the field and is copied into the adapter's list, not kept.
		List<String> helpTitleList = new ArrayList<String>(); 
		String[] titleStrArr = this.getResources().getStringArray(R.array.setting_help_question_arr);
		for (String title : titleStrArr) {
			helpTitleList.add(title);
		}
		helpAdapter.setHelpTitleList(helpTitleList);
		helpAdapter.notifyDataSetChanged();
	}
	
	class HelpListAdapter extends BaseAdapter {
		Context context;
		List<String> helpTitleList;
		
		int layoutId;
		LayoutInflater inflater;

		public HelpListAdapter(Context context,  List<String> helpTitleList, int layoutId) {
			this.context = context;
			this.helpTitleList = helpTitleList;
			this.layoutId = layoutId;
			inflater = LayoutInflater.from(context);
		}

		public List<String> getHelpTitleList() {
			return helpTitleList;
		}

		/**
		 * With no list yet, the adapter keeps the given list; otherwise it clears its own list and
		 * copies the new contents in, so the list shared with the activity stays the same object.
		 * A null argument is ignored.
		 */
		public void setHelpTitleList(List<String> helpTitleList) {
			if (this.helpTitleList == null) {
				this.helpTitleList = helpTitleList;
			} else if (helpTitleList != null){
				this.helpTitleList.clear();
				this.helpTitleList.addAll(helpTitleList);
			}
		}

		@Override
		public int getCount() {
			return helpTitleList.size();
		}

		@Override
		public Object getItem(int position) {
			return helpTitleList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply the position, which is also what the click listener passes on.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its title text is reset; new rows are inflated
			// with no parent.
			if (convertView == null) {
				convertView = inflater.inflate(layoutId, null);
			}
			TextView tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			String title = helpTitleList.get(position);
			tvTitle.setText(title);
			return convertView;
		}
	}
}
