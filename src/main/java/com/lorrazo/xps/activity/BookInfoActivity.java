/*
 * Shows one book, picked from a channel's child list, as a generated HTML page in the inherited
 * web view, and can start that book's download. onCreate reads the picked index from the intent
 * extra "x_index" into currentIndex and currentData. It then calls dataDidFinish(0) itself so the
 * page is built at once. dataDidFinish checks the index again and writes title, author, an
 * optional cover and the summary into one HTML string. downloadBook is static and takes the
 * activity, so a listener can call it with that activity.
 */
package com.lorrazo.xps.activity;

import android.os.Bundle;

import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.lib.XPSConfig;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xps.R;

public class BookInfoActivity extends WebActivity{
	
	/**
	 * Resumes an interrupted download of the current book, or queues it as a new
	 * zipped epub download when it is not known yet.
	 */
	static void downloadBook(BookInfoActivity activity) {
		// The lookup is by the current book's link; currentData must be an XPSBook here or the
		// cast throws ClassCastException.
		XPSBook existing = XPSBook.isExists(((XPSBook) activity.currentData).link);
		if (existing != null) {
			// Only a known book with downloadFlag 2 is restarted; a known book with any other flag
			// just gets the bookExists message.
			if (2 == existing.downloadFlag) {
				existing.download(true);
				activity.showMessage(R.string.downloadStarted);
			} else {
				activity.showMessage(R.string.bookExists);
			}
		} else {
			// For a new book, currentData itself is changed before download(false) is called: its
			// format, zip flag, bookcase and source flag are all set first.
			XPSBook book = (XPSBook) activity.currentData;
			book.format = ".epub";
			book.isZiped = true;
			book.setBookcase(2);
			book.sourceFlag = 2000;
			book.download(false);
			activity.showMessage(R.string.downloadStarted);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(getData() != null) 
			getNavBar().setTitle(getData().getTitle());
		
		getNavBar().setBackListener(null);
		
		
		getNavBar().setRightButton(getResources().getString(R.string.download),
				0);
		getNavBar().setRightButtonListener(new BookInfoClickListener(this));
		
		
		XPSChannel channel = (XPSChannel) getData();			
		// With no children there is nothing to pick, so currentIndex becomes -1 and dataDidFinish
		// returns early.
		if(channel.getChilds().size() > 0) {
			currentIndex = this.getIntent().getExtras().getInt("x_index");
			currentData = (XPSData) channel.getChilds().get(currentIndex);
			
		} else {
			currentIndex = -1;
		}
		
		
		
		// Called directly so the page is rendered without waiting for a task; taskId 0 also turns
		// off the update indicator.
		dataDidFinish(0);
	}
	
	@Override
	public void dataDidFinish(int taskId) {
		super.dataDidFinish(taskId);
		
		if (taskId==0) {
			this.setUpdateIndicator(false);
		}

		XPSChannel channel = (XPSChannel) getData();

		// Returns without rendering when the index is -1 or lies past the end of the current child
		// list.
		if (currentIndex < 0 || currentIndex >= channel.getChilds().size()) {
			return;
		}
		currentData = (XPSData) channel.getChilds().get(currentIndex);
		// Only children whose data type id is 6 are cast to XPSBook and rendered; others leave the
		// web view as it was.
		if(6 == currentData.getDataTypeId()){
			
			XPSConfig conf = XPSService.getInstance().getConfig();
			XPSBook book = (XPSBook) currentData;
			
			
			getNavBar().setTitle(book.getTitle());
			  
			StringBuilder buffer = new StringBuilder();

			buffer.append("<html>");
			buffer.append("<head>");
			buffer.append(imageScaleScript);
			buffer.append("</head>");

			// The body font size comes from the shared XPSConfig, so the page follows the app-wide
			// font setting.
			buffer.append("<body style=\"font-size:" + conf.getFontSize() + "\">" );
			
			buffer.append("<div>");
			
			buffer.append(book.getTitle());
			buffer.append("<br>");
			buffer.append("<font color='#808080'>");
			buffer.append(getResources().getString(R.string.authorLabel));
			buffer.append("</font>");
			buffer.append("<font color='#0000FF'>");
			buffer.append(book.author);
			buffer.append("</font>");
			buffer.append("</div><br>");
			
			// The cover is added only for a non-empty URL; its onload calls DrawImage from
			// imageScaleScript to scale it.
			if(book.coverUrl!=null && book.coverUrl.length()>0){  
				buffer.append("<center><img align='center' onload='DrawImage(this)' src='");
				buffer.append(book.coverUrl);
				buffer.append("'>");
				buffer.append("</center><br>");
			}
			
			buffer.append(book.summary);

			buffer.append("</body>");
			buffer.append("</html>");

			// Relative URLs in the cover or summary resolve against the config's cache base URL.
			webView.loadDataWithBaseURL(
					XPSService.getInstance().getConfig().getCacheBaseUrl(),
					buffer.toString(), "text/html", "utf-8",
					null);;
		}
	}
	
	/**
	 * DrawImage scales images wider than 310 down to 310 and keeps the aspect ratio, so 620x400
	 * becomes 310x200. Narrower images keep their natural size, and images that report a zero size
	 * are left alone.
	 */
	public static String imageScaleScript = 
	"<script language=\"javascript\">" + "function DrawImage(ImgD){" +
			 "var image=new Image();" + "image.src=ImgD.src;" +
			 "if(image.width>0 && image.height>0){" +
			 " if(image.width>310){ " +
			 " ImgD.width=310;" +
			 "  ImgD.height=(image.height*310)/image.width;" +
			 " }else{" +
			 "  ImgD.width=image.width;" +
			 "  ImgD.height=image.height; }" +
			 " }" +
	"}" + "</script>";

}
