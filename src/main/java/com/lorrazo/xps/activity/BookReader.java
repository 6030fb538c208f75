/*
 * Shows a text or epub book in a TextView, one page of whole lines at a time. onCreate shows the
 * loading dialog 90003 and starts BookLoadThread; handleMessage then acts on what 1 (ready), 2 or
 * 3 (failure). When ready, paginate measures how many lines fit for each font size, the saved
 * colours and size are applied, and the last position in recent.dat is restored. openChapter
 * splits one chapter into PageRange entries for the current linesPerPage, and showPage updates the
 * page indicator and posts updateRunnable. Positions are saved to recent.dat on pause and to
 * bookmark.dat as bookmarks. The style indices are static, so they outlive one activity instance.
 */
package com.lorrazo.xps.activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.text.Layout;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrazo.epub.Chapter;
import com.lorrazo.epub.PageInfo;
import com.lorrazo.epub.PageRange;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSDataArrayStore;
import com.lorrazo.lib.XPSBookRecent;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.ResultCallback;
import com.lorrazo.xps.support.UiHelper;
import com.lorrazo.xps.ui.DataListActivity;

import java.io.File;
import java.util.ArrayList;

public class BookReader extends BaseActivity implements Callback, ResultCallback {
	/**
	 * Index into BookSettingActivity.fontSizes (0 to 2); it is static and read by the static
	 * relayout.
	 */
	static int fontSizeIndex = 1;
	private static int textColorIndex = 0;
	private static int backgroundIndex = 0;
	
	Handler handler;
	XPSBook book = null;
	TextView contentView = null;
	
	/**
	 * How many lines fit on a page for each entry of fontSizes; paginate fills it, and setFontSize
	 * reads it, so paginate must run first.
	 */
	int[] linesPerPageByFontSize = null;
	
	ArrayList<Chapter> chapters = null;
	/**
	 * The current chapter's pages as line ranges; openChapter rebuilds it and locatePage reads it.
	 */
	ArrayList<PageRange> pageLines;
	Chapter currentChapter = null;
	/**
	 * -1 means no chapter is open. openChapter does nothing when asked for the same index, so
	 * callers set this to -1 to force the chapter to be split again.
	 */
	int chapterIndex = -1;
	
	XPSDataArrayStore<PageInfo> bookmarks;
	
	int linesPerPage = 0;
	int pageCount = 0;
	int pageIndex = 0;
	
	/**
	 * Orientation at the last paginate; onConfigurationChanged compares the new orientation with
	 * it.
	 */
	boolean portrait = true;
	
	TextView pageIndicator = null;
	SeekBar progressBar = null;
	View bottomBar = null;
	View progressContainer = null;
	View topContainer = null;
	
	boolean progressShown = true;
	private boolean barShown = true;

	/**
	 * Dialog 2 is the bookmark list built in onCreateDialog.
	 */
	static void showBookmarks(BookReader reader) {
		if (reader.bookmarks != null && reader.bookmarks.size() > 0) {
			reader.showDialog(2);
		} else {
			Toast.makeText(reader, R.string.noBookmarks, Toast.LENGTH_SHORT)
					.show();
		}
	}

	/** Re-paginates the current chapter, e.g. after the view size has changed. */
	static void relayout(BookReader reader) {
		// paginate measures again for the current view size, setFontSize then picks the new
		// linesPerPage, and clearing chapterIndex makes openChapter split again. The old page is
		// clamped: pageIndex 12 with pageCount 10 shows page 9.
		reader.paginate();
		reader.setFontSize(fontSizeIndex);
		int chapter = reader.chapterIndex;
		reader.chapterIndex = -1;
		reader.openChapter(chapter);
		reader.showPage(reader.pageIndex >= reader.pageCount ? reader.pageCount - 1
				: reader.pageIndex);
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;

		switch (msg.what) {
			case 1:
				// An epub proceeds only once chapters is set; other formats always proceed.
				if (!book.format.equalsIgnoreCase(".epub") || chapters != null) {
					paginate();
					
					SharedPreferences settings = BookSettingActivity
							.obtainSettings(BookReader.this);
					if (settings != null) {

						// Saved preferences overwrite the static indices and are used directly as
						// indices into the colour and background tables.
						textColorIndex = settings.getInt("text_color", 0);
						contentView.setTextColor(getResources().getColor(
								BookSettingActivity.textColors[textColorIndex]));

						fontSizeIndex = settings.getInt("text_size", 0);
						setFontSize(fontSizeIndex);

						backgroundIndex = settings.getInt("bg", 0);
						contentView
								.setBackgroundResource(BookSettingActivity.backgrounds[backgroundIndex]);

						topContainer
								.setBackgroundResource(BookSettingActivity.backgrounds[backgroundIndex]);
					}

					// recent.dat holds the last reading position; only its first entry is used.
					String path = book.path + File.separator + "recent.dat";
					XPSDataArrayStore<PageInfo> array = new XPSDataArrayStore<PageInfo>(
							path, this);
					array.load();
					if (array.size() > 0) {
						restorePosition(array.get(0));
					} else {
						openChapter(0);
						showPage(0);
					}
				}

				// The loading dialog is dismissed on every handled message, success or failure.
				dismissDialog(90003);
				break;
			case 2:
				Toast.makeText(BookReader.this, R.string.openFailed,
						Toast.LENGTH_SHORT).show();
				dismissDialog(90003);
				finish();
				break;
			case 3:
				Toast.makeText(BookReader.this, R.string.loadFailed, Toast.LENGTH_SHORT)
						.show();
				dismissDialog(90003);
				finish();
				break;
			default:
				result = false;
				break;
		}

		return result;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Relayout is skipped only when landscape follows landscape or portrait follows portrait.
		// A switch either way, or any other orientation value, relayouts.
		boolean relayoutNeeded = true;
		super.onConfigurationChanged(newConfig);

		if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			relayoutNeeded = portrait ? true : false;
		} else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			if (portrait) {
				relayoutNeeded = false;
			}
		}

		if (relayoutNeeded) {
			// Posted through the content view with a 100 ms delay, so ReaderRefreshTask runs on
			// the UI thread after that delay.
			contentView.postDelayed(new ReaderRefreshTask(this), 100);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 1 rereads the three preferences and applies only those that differ from the
		// current static indices.
		if (1 == requestCode) {
			SharedPreferences settings = BookSettingActivity
					.obtainSettings(BookReader.this);

			int textColor = settings.getInt("text_color", 0);
			int textSize = settings.getInt("text_size", 0);
			int bg = settings.getInt("bg", 0);

			if (textColorIndex != textColor) {
				contentView.setTextColor(getResources().getColor(
						BookSettingActivity.textColors[textColor]));
				textColorIndex = textColor;
			}

			if (backgroundIndex != bg) {
				topContainer
						.setBackgroundResource(BookSettingActivity.backgrounds[bg]);
				contentView.setBackgroundResource(BookSettingActivity.backgrounds[bg]);
				backgroundIndex = bg;
			}

			if (fontSizeIndex != textSize) {
				// A larger font puts fewer lines on a page, so the same text moves to the same or
				// a later page and the search goes forward. For example, saved on page 5 at size
				// 16, the text is on page 5 or later at size 24.
				boolean b = fontSizeIndex < textSize;

				String path = book.path + File.separator + "recent.dat";
				XPSDataArrayStore<PageInfo> array = new XPSDataArrayStore<PageInfo>(
						path, this);
				array.load();
				if (array.size() > 0) {
					// The position comes from the last saved entry in recent.dat, not from the
					// live fields.
					setFontSize(textSize);
					chapterIndex = -1;
					openChapter(array.get(0).currentPage);
					showPage(locatePage(array.get(0), b));
				}
			}
		}
	}

	@Override
	public final void onResult(int requestCode, int resultCode, Object result) {
		// The bookmark dialog (2) returns a PageInfo and the chapter dialog (3) returns a Chapter,
		// which is found by indexOf; null results are ignored.
		if (2 == requestCode
				&& result != null) {
			restorePosition((PageInfo) result);
		} else if (3 == requestCode
				&& result != null) {
			openChapter(chapters.indexOf(result));
			showPage(0);
		}
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

		// Without mImpl or data there is nothing to read, so the activity closes at once.
		if (mImpl == null || this.getData() == null) {
			this.finish();
			return;
		}

		handler = new Handler(this);
		
		book = (XPSBook) getData();
		
		int bookType = book.getBookType();
		// Only book types 2 and 3 are read here; any other type is passed to UiHelper.openFile and
		// this activity closes.
		if(2 != bookType && 3 != bookType){
			UiHelper.obtain();
			UiHelper.openFile(book.getFile(), this);
			this.finish();
			return;
		}

		// Records the book id in the recent list before any layout work.
		XPSBookRecent.getInstance().addBookId(book.getDataId());
		
		this.setContentView(R.layout.bookReader);
		this.setTitle(book.title);
		showNavbar();
		getNavBar().setRightButton(null, R.drawable.settingsButton);
		getNavBar().setRightButtonListener(new SettingsButtonListener(this));

		topContainer = this.findViewById(R.id.contentRoot);

		contentView = (TextView) topContainer.findViewById(R.id.contentText);
		pageIndicator = (TextView) findViewById(R.id.pageNumber);
		bottomBar = findViewById(R.id.bottomBar);
		progressContainer = bottomBar.findViewById(R.id.progressPanel);
		progressBar = (SeekBar) findViewById(R.id.progressSeek);
		progressBar.setOnSeekBarChangeListener(seekListener);

		this.findViewById(R.id.zoom_out).setOnClickListener(clickListener);
		this.findViewById(R.id.zoom_in).setOnClickListener(clickListener);
		this.findViewById(R.id.show_dialog).setOnClickListener(clickListener);
		this.findViewById(R.id.bookmark).setOnClickListener(clickListener);
		this.findViewById(R.id.hide_toolbar).setOnClickListener(clickListener);
		this.findViewById(R.id.toggle_progress).setOnClickListener(clickListener);

		// Shown before the load thread starts; handleMessage dismisses it.
		this.showDialog(90003);

		new BookLoadThread(this, book).start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		DataListActivity listDialog;

		switch (id) {
		case 3:
			listDialog = (DataListActivity) (dialog = new DataListActivity(this,
					this.getResources().getString(R.string.chapterTitle), chapters));
			listDialog.setCallback(this);
			listDialog.setRequestCode(3);
			break;
		case 2:
			listDialog = (DataListActivity) (dialog = new DataListActivity(this,
					this.getResources().getString(R.string.bookmarkTitle), bookmarks));
			listDialog.setCallback(this);
			listDialog.setRequestCode(2);
			break;
		case 90003:
			ProgressDialog loading = new ProgressDialog(this);
			dialog = loading;

			// Cancelling is allowed and handled by ReaderCancelListener.
			loading.setCancelable(true);
			loading.setTitle(this.getResources().getString(R.string.loadingTitle));
			loading.setMessage(this.getResources().getString(R.string.loadingMessage));
			loading.setOnCancelListener(new ReaderCancelListener(this));
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	@Override
	protected void onStart() {
		super.onStart();

		if (book != null) {
			openData();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Each pause writes the current position to recent.dat (addMarker true); handleMessage and
		// onActivityResult later read it back.
		savePosition(true);
	}

	@Override
	public void finish() {
		// The handler is cleared when the activity closes.
		handler = null;
		super.finish();
	}

	/**
	 * A tap on the right third turns forward, on the left third backward;
	 * a tap in the middle toggles the bottom bar.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			float x = event.getX();
			// For a width of 300, third is 100: x at 200 or more turns forward, x at 100 or less
			// turns back, and anything between toggles the bar. Turning a page also hides the bar
			// if it is shown.
			int third = topContainer.getWidth() / 3;
			if (x >= third * 2) {
				turnPage(true);
				if (barShown) {
					bottomBar.setVisibility(View.GONE);
					barShown = !barShown;
				}
			} else if (x <= third) {
				turnPage(false);
				if (barShown) {
					bottomBar.setVisibility(View.GONE);
					barShown = !barShown;
				}
			} else {
				barShown = !barShown;
				bottomBar.setVisibility(barShown ? View.VISIBLE : View.GONE);
			}
		}
		return super.onTouchEvent(event);
	}

	/** 字号放大或缩小一级后重新分页 */
	final void setTextZoom(boolean zoomIn) {
		// A step outside the fontSizes range is ignored, so the size stays at the smallest or
		// largest.
		int size = fontSizeIndex + (zoomIn ? 1 : -1);
		if (size >= 0 && size < BookSettingActivity.fontSizes.length) {
			fontSizeIndex = size;
			relayout(this);
		}
	}

	/** 隐藏底部工具栏, 轻点页面中部再显示 */
	final void hideToolbar(boolean now) {
		barShown = false;
		bottomBar.setVisibility(View.GONE);
	}

	/**
	 * Both listeners are created during field setup, so they exist before onCreate attaches them.
	 */
	View.OnClickListener clickListener = new BookReaderClickListener(this);
	
	SeekBar.OnSeekBarChangeListener seekListener = new ProgressSeekListener(this);

	final boolean paginate() {
		this.portrait = Configuration.ORIENTATION_PORTRAIT == this
				.getResources().getConfiguration().orientation;

		linesPerPageByFontSize = new int[BookSettingActivity.fontSizes.length];

		// Four pixels are kept free. If the view has no height yet, the method returns false and
		// leaves every entry at 0.
		int height = this.contentView.getHeight() - 4;
		if (height > 0) {
			for (int i = 0; i < BookSettingActivity.fontSizes.length; i++) {
				this.contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BookSettingActivity.fontSizes[i]);
				final int lineHeight = this.contentView.getLineHeight();
				
				// Integer division gives whole lines only: height 600 with lineHeight 28 gives 21.
				// The loop leaves the view at the largest size, so setFontSize must follow.
				linesPerPageByFontSize[i] = height / lineHeight;
				
				XLog.getLog().debug("BookReader page: " + linesPerPageByFontSize[i]);
			}
			return true;
		}
		return false;
	}

	private void setFontSize(int size) {
		fontSizeIndex = size;
		linesPerPage = linesPerPageByFontSize[size];
		this.contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, BookSettingActivity.fontSizes[size]);
		// setLines fixes the view's height to exactly one page of lines.
		this.contentView.setLines(linesPerPage);
	}

	private boolean openChapter(int chapterId) {
		if (chapterIndex == chapterId) {
			return true;
		}

		// An index out of range shows a first- or last-chapter toast and returns false with no
		// state changed; turnPage uses this to stay on the current page.
		if (chapterId >= chapters.size()) {
			Toast.makeText(this, R.string.lastChapter, Toast.LENGTH_SHORT).show();
			return false;
		} else if (chapterId < 0) {
			Toast.makeText(this, R.string.firstChapter, Toast.LENGTH_SHORT)
					.show();
			return false;
		}

		this.chapterIndex = chapterId;

		currentChapter = chapters.get(chapterIndex);
		// Splits the chapter for the current linesPerPage and resets the seek bar to cover this
		// chapter's pages.
		pageLines = currentChapter.paginate(this.contentView, linesPerPage);
		pageCount = pageLines.size();
		progressBar.setMax(pageCount);
		progressBar.setProgress(0);
		progressBar.invalidate();
		return true;
	}
	
	Runnable updateRunnable = new ScrollToLineTask(this);

	final void showPage(int pageId) {
		// Negative ids become 0, but there is no upper clamp, so callers must pass an id below
		// pageCount.
		pageIndex = (pageId < 0) ? 0 : pageId;
		// Progress is 1-based, matching a maximum of pageCount.
		progressBar.setProgress(pageIndex + 1);
		pageIndicator.setText((pageIndex + 1) + "/" + pageCount);
		// Scrolling to the page is left to updateRunnable, which runs later on the UI thread.
		contentView.post(updateRunnable);
	}

	private void turnPage(boolean forward) {
		int p = pageIndex;

		// Past the last page the next chapter opens at page 0, and before the first page the
		// previous chapter opens at its last page. At either end of the book the toast from
		// openChapter shows and the page does not change.
		if(forward){
			p++;
			if(p< pageCount){
				showPage(p);
				return ;
			}else  if(!this.openChapter(chapterIndex + 1)){
				return;
			}else{
				showPage(0);
				return ;
			}
		}else{
			p--;
			if(p>=0){
				showPage(p);
				return;
			}else if(!this.openChapter(chapterIndex - 1)){
				return;
			}else{
				showPage(pageCount-1);
				return ;
			}
		}
	}
	
	/**
	 * Finds the page of the current chapter whose text contains the saved label, searching forward
	 * or backward from the saved page index. With no layout it returns 0; if nothing matches it
	 * returns the saved index, clamped to the last page.
	 */
	private int locatePage(PageInfo position, boolean bNext){
		
		Layout layout = this.contentView.getLayout();
		if(layout==null){
			return 0;
		}
		
		String searchLabel = position.label;
		int startPage = position.position;
		
		if(bNext){
	       for(int i=startPage;i<pageCount;i++){
	     	  PageRange e = pageLines.get(i);
	     	  
	     	  int startPosition = layout.getLineStart(e.startLine);
	     	  int endPosition = layout.getLineEnd(e.startLine+e.lineCount-1);
	     	  
	     	  String content;
	     	  // An end offset of 0 takes the text from the start offset to the end of the chapter.
	     	  if(endPosition>0){
	     		  content = currentChapter.getText().substring(startPosition, endPosition);
	     	  }else{
	     		 content = currentChapter.getText().substring(startPosition);
	     	  }
	     	  
	     	  if(content.contains(searchLabel)){
	     		 return i;
	     	  }
	        }
	    }else{
	    	// The backward search starts no later than the last page, since the saved index may
	    	// come from a layout with more pages.
	    	if(startPage>=pageCount){
	    		startPage = pageCount -1;
	    	}
	    	
	    	for(int i=startPage;i>=0;i--){
			      PageRange e = pageLines.get(i);

		     	  int startPosition = layout.getLineStart(e.startLine);
		     	  int endPosition = layout.getLineEnd(e.startLine+e.lineCount-1);
		     	  
		     	  String content;
		     	  if(endPosition>0){
		     		  content = currentChapter.getText().substring(startPosition, endPosition);
		     	  }else{
		     		 content = currentChapter.getText().substring(startPosition);
		     	  }
		     	  
		     	  if(content.contains(searchLabel)){
		     		 return i;
		     	  }
	     	}
	    }
		
		if(startPage>=pageCount){
    		startPage = pageCount -1;
    	}
		
		return startPage;
	}

	private void restorePosition(PageInfo position) {
		this.openChapter(position.currentPage);
		// The saved font index (stored in chapterIndex) is compared with the current one: if equal
		// the same page is shown, if larger the search goes forward, and if smaller it goes
		// backward.
		if ((BookReader.fontSizeIndex - position.chapterIndex) == 0) {
			showPage(position.position);
		} else if (BookReader.fontSizeIndex - position.chapterIndex > 0) {
			showPage(this.locatePage(position, true));
		} else {
			showPage(this.locatePage(position, false));
		}
	}

	boolean savePosition(boolean addMarker) {
		boolean result = false;

		// Without pages or chapter text there is nothing to save, so false is returned.
		if (this.pageCount <= 0 || currentChapter== null || currentChapter.getText()==null) {
			return false;
		}

		XPSDataArrayStore<PageInfo> ary = null;
		PageInfo position = new PageInfo();

		// PageInfo fields are reused: currentPage holds the chapter index, position the page
		// index, chapterIndex the font-size index, and pageCount the number of the page's first
		// line.
		position.currentPage = this.chapterIndex;
		position.position = this.pageIndex;
		position.chapterIndex = BookReader.fontSizeIndex;
		position.pageCount = pageIndex * this.linesPerPage;
		position.useFullTitle = !portrait;

		int labelPosition = pageIndex * this.linesPerPage;

		Layout layout = this.contentView.getLayout();

		int start = layout.getLineStart(labelPosition);
		// The label is up to 10 characters from the start of that line. Near the end of the text,
		// end is clamped to length-1 and start to end, so with length 50 and start 45 the label is
		// 4 characters.
		int end = 10;
		end += start;

		String content = currentChapter.getText();
		if(end>= content.length()){
			end = content.length() - 1;
			
			if(start>=end){
				start = end;
			}
		}
		
		position.label = content.substring(start, end);

		// true adds this position to a new store for recent.dat that is not loaded first; false
		// adds it to the bookmark list.
		if (addMarker) {
			String path = book.path + File.separator + "recent.dat";
			ary = new XPSDataArrayStore<PageInfo>(path, this);
			ary.add(position);
			result = ary.save();
		} else {
			// Bookmarks are loaded from bookmark.dat on the first save and kept for later ones.
			if (bookmarks == null) {
				String path = book.path + File.separator + "bookmark.dat";
				bookmarks = new XPSDataArrayStore<PageInfo>(path, this);
				bookmarks.load();
			}

			bookmarks.add(position);
			result = bookmarks.save();
		}
		return result;
	}
	
	@Override
	public void dataDidFinish(int taskId) {
	}
}
