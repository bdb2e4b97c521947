/*
 * Parses weather XML streams with SAX and posts the result to an Android Handler. parse fills a
 * WeatherInfo from the first forecast element and sends it as message what=1. parseWeath gathers
 * the text of weather, icon, weatherText and footer elements into a ServerWeatherInfo and sends it
 * as what=2. Each call builds a fresh parser and content handler, so no state is carried between
 * documents. The message is sent only from endDocument, so a parse that throws posts nothing.
 */
package com.velbebex.moments.util;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velbebex.moments.home.ServerWeatherInfo;
import com.velbebex.moments.home.WeatherInfo;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class YahooWeatherParser {
	/**
	 * Target for result messages. It may be null, in which case parsing still runs but no message
	 * is sent.
	 */
	private Handler handler;
	public YahooWeatherParser(Handler handler) {
		this.handler = handler;		
	}
	
	public void parse(InputStream is) throws Exception {
		// A null stream returns without parsing or posting any message.
		if(is!=null){
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Both features stop the parser from loading external entities that the document
			// references.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();		
			SysDataHandler mHandler = new SysDataHandler();		
			parser.parse(is, mHandler);			
		}
	}
	public void parseWeath(InputStream is) throws Exception {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser parser = factory.newSAXParser();		
			WeathDataHandler mHandler = new WeathDataHandler();		
			parser.parse(is, mHandler);			
	}
	
	class WeathDataHandler extends DefaultHandler{
		/**
		 * Built in startDocument, so it is null until parsing begins. endDocument hands this same
		 * object to the Handler.
		 */
		private ServerWeatherInfo info;
		/**
		 * Name of the element whose text is being read. It is null between an end tag and the next
		 * start tag, so whitespace there matches no branch in characters and is dropped.
		 */
		private String tagName;
		
		public void characters(char[] ch, int start, int length) throws SAXException {
			
			String data = new String(ch, start, length);
			// A parser may hand one text over in pieces (around an entity such as &amp;), so each
			// piece is appended.
			if("weather".equalsIgnoreCase(tagName)){
				info.setWeather(append(info.getWeather(), data));
			} else if("icon".equalsIgnoreCase(tagName)){
				info.setIcon(append(info.getIcon(), data));
			} else if("weatherText".equalsIgnoreCase(tagName)){
				info.setWeatherText(append(info.getWeatherText(), data));
			} else if("footer".equalsIgnoreCase(tagName)){
				info.setFooter(append(info.getFooter(), data));
			}
			
			super.characters(ch, start, length);
		}

		private String append(String text, String data) {
			return text == null ? data : text + data;
		}

		public void endElement(String uri, String localName, String qName)throws SAXException {
			// Text after a nested child's end tag but before the parent's end tag is also dropped,
			// because the parent's name is not restored.
			tagName = null;
		}

		public void startElement(String uri, String localName, String qName,Attributes attributes) throws SAXException {	
			// A parser that is not namespace-aware leaves localName empty and names the tag in qName.
			tagName = localName.length() != 0 ? localName : qName;
		}
		
		public void startDocument() throws SAXException {
			info = new ServerWeatherInfo();
			super.startDocument();
		}

		public void endDocument() throws SAXException {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 2;
				msg.obj = info;
				handler.sendMessage(msg);
			}
		}
	}
	class SysDataHandler extends DefaultHandler{

		private boolean isForecast = false;// use for first forecast element
		private WeatherInfo info;

		public void endElement(String uri, String localName, String qName)
				throws SAXException {
		}

		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			// Falls back to qName when the parser gives no local name, and drops a prefix such as
			// "yweather:" from it. Lowercasing lets "Forecast" match too.
			String tagName = localName.length() != 0 ? localName : qName;
			// For "yweather:forecast", indexOf gives 8 and substring(9) leaves "forecast". With no
			// colon, indexOf is -1 and substring(0) keeps the whole name.
			tagName = tagName.substring(tagName.indexOf(':') + 1).toLowerCase();
			// Only the first forecast element is read, and later ones leave info unchanged. A
			// missing low, high or text attribute comes back from getValue as null.
			if(!isForecast && tagName.equals("forecast")){
				isForecast = true;
				info.setMinTemp(attributes.getValue("low"));
				info.setMaxTemp(attributes.getValue("high"));
				info.setStatus(attributes.getValue("text"));
				Log.d("nanoha", "weather low:" + info.getMinTemp() + " max:" + info.getMaxTemp() + " text:" + info.getStatus());
			}
		}
		public void startDocument() throws SAXException {
			info = new WeatherInfo();
			// Reset here as well so that a handler reused for another document reads that
			// document's first forecast.
			isForecast = false;
			super.startDocument();
		}

		public void endDocument() throws SAXException {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				// what=1 marks a WeatherInfo payload and what=2 marks a ServerWeatherInfo, so the
				// receiver can tell which cast applies.
				msg.what = 1;
				msg.obj = info;
				handler.sendMessage(msg);
			}
		}
	}
}
