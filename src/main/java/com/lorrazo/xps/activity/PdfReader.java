/*
 * Shows a PDF through a MuPDF core in a paged reader view, with a page slider, a page label and a
 * share mode that captures an image of the page. onCreate takes the core from a retained instance,
 * or opens the file named by a VIEW intent or by the book from getData. It then either asks for a
 * password or calls setupReader directly. The core is state shared across the lifecycle: onStart
 * and onStop start and stop its alert task, onPause and onSaveInstanceState store the current page
 * per file name, and onDestroy frees it unless onRetainNonConfigurationInstance has already passed
 * it on.
 */
package com.lorrazo.xps.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.artifex.mupdfdemo.AsyncTask;
import com.artifex.mupdfdemo.FilePicker;
import com.artifex.mupdfdemo.MuPDFAlert;
import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.lorrazo.info.XPSBook;
import com.lorrazo.lib.XPSService;
import com.lorrazo.share.ShareManager;
import com.lorrazo.share.ShareParams;
import com.lorrazo.xps.R;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.support.UiHelper;

import java.io.File;
import java.util.List;

public class PdfReader extends BaseActivity implements FilePicker.FilePickerSupport
{
	MuPDFCore core;
	private String fileName;
	MuPDFReaderView readerView;
	private View titleBar;

	boolean buttonsVisible;

	EditText passwordInput;
	SeekBar seekBar;
	/**
	 * Slider steps per page, computed in setupReader so that documents with few pages still get a
	 * usable slider range.
	 */
	int seekScale;
	TextView pageLabel;
	
	AlertDialog.Builder dialogBuilder;
	protected ShareManager shareHelper;
	
	private AsyncTask<Void,Void,MuPDFAlert> alertTask;
	AlertDialog alertDialog;
	/**
	 * Set true by restartAlerts and false by onStop.
	 */
	boolean alertsActive = false;
    ScreenshotView shareImageView;
    ViewGroup titleContainer;

    static void setPageLabel(PdfReader reader, int index) {
        reader.updatePageLabel(index);
    }

    // Switches between reading and selecting a page image for sharing
    static void toggleShareMode(PdfReader reader) {
        // The selection view's visibility is the mode flag: GONE means reading, so this branch
        // enters share mode.
        if (View.GONE == reader.shareImageView.getVisibility()) {
            reader.hideButtons();
            reader.shareImageView.setVisibility(View.VISIBLE);
            reader.getNavBar().setRightButton(reader.getResources().getString(R.string.share_confirm), 0);
            // The extra nav button is built on the first entry only; later entries just show the
            // cached container again.
            if (reader.titleContainer == null) {
                reader.titleContainer = reader.getNavBar().getExtraContainer();
                reader.titleContainer.setPadding(UiHelper.obtain().dipToPx(4), 0, 0, 0);
                Button button = new Button(reader);
                button.setText(R.string.share_mode_button);
                button.setBackgroundResource(R.drawable.nav_button_background);
                button.setTextColor(reader.getResources().getColor(R.color.nav_button_text));
                button.setTextSize(2, 14.0F);
                reader.titleContainer.addView(button);
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) button.getLayoutParams();
                // -2 is WRAP_CONTENT and gravity 19 is CENTER_VERTICAL | LEFT, so the 32dp-high
                // button fits its text and sits at the left of the container.
                lp.width = -2;
                lp.height = UiHelper.obtain().dipToPx(32);
                lp.gravity = 19;
                button.setLayoutParams(lp);
                button.setOnClickListener(new ShowNavBarListener(reader));
            } else {
                reader.titleContainer.setVisibility(View.VISIBLE);
            }
            reader.getNavBar().setBackButtonVisibility(View.INVISIBLE);
            reader.getNavBar().setTitle(reader.getResources().getString(R.string.share_select_title));
        } else {
            // On confirm, the captured image goes to the cache file that onContextItemSelected
            // later passes as the share image path.
            String path = XPSService.getInstance().getConfig().getCachePath() + "share_image.png";
            reader.shareImageView.saveBitmap(path);
            // The share manager is created lazily here, and onCreateContextMenu adds items only
            // once it exists, so the menu is filled only after the first confirm.
            if (reader.shareHelper == null) {
                reader.shareHelper = new ShareManager();
                reader.shareHelper.loadConfig(reader);
            }
            reader.getNavBar().setBackButtonVisibility(View.VISIBLE);
            reader.getNavBar().setTitle(reader.getTitle());
            reader.titleContainer.setVisibility(View.GONE);
            reader.shareImageView.setVisibility(View.GONE);
            reader.getNavBar().setRightButton(null, R.drawable.share_icon);
            reader.openContextMenu(reader.getNavBar().getRightButton());
        }
    }
    
    public static boolean hasMupdfLibrary(Context ctx) {
        // Checks whether libmupdf.so is installed in the app's lib folder
        ApplicationInfo ai =  ctx.getApplicationInfo();

        // Builds <dataDir>/lib/libmupdf.so and adds a slash only when dataDir lacks one; without a
        // dataDir it falls back to /data/data/<package>/lib/libmupdf.so.
        StringBuilder sb = new StringBuilder(256);
        if(ai.dataDir != null) {
            sb.append(ai.dataDir);
            if('/' != sb.charAt(sb.length() - 1)) sb.append('/');
        } else {
            sb.append("/data/data/");
            sb.append(ai.packageName).append('/');
        }
        sb.append("lib/libmupdf.so");

        File f = new File(sb.toString());
        return f.exists();
    }

    /**
     * Cancels any running alert task and open alert dialog before starting a fresh AlertTask on a
     * new ThreadExecutor, so one task at a time feeds alerts.
     */
    public final void restartAlerts() {
        alertsActive = true;
        if (alertTask != null) {
            alertTask.cancel(true);
            alertTask = null;
        }
        if (alertDialog != null) {
            alertDialog.cancel();
            alertDialog = null;
        }
        alertTask = new AlertTask(this);
        alertTask.executeOnExecutor(new ThreadExecutor());
    }
    
    /**
     * Sets both fileName and the core field as side effects, and returns null when MuPDFCore
     * throws, which onCreate treats as a document that cannot be opened.
     */
    private MuPDFCore openDocument(String path) {
        int lastSlashPos = path.lastIndexOf('/');
        // Keeps the part after the last slash, so "/sdcard/books/a.pdf" gives "a.pdf", while a
        // path without a slash is used whole. The name is the preference key for the saved page
        // and the fallback title.
        fileName = new String(lastSlashPos == -1
                        ? path
                        : path.substring(lastSlashPos + 1));
        System.out.println("Trying to open " + path);

        try
        {
            core = new MuPDFCore(this, path);
        }
        catch (Exception e)
        {
            System.out.println(e);
            return null;
        }
        return core;
    }

    
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		dialogBuilder = new AlertDialog.Builder(this);
		boolean locked = false;
        // A new instance starts with core null, so it first takes a core retained across a
        // configuration change, together with the saved file name.
        if (core == null) {  
            core = (MuPDFCore)getLastNonConfigurationInstance();

            if (savedInstanceState != null && savedInstanceState.containsKey("FileName")) {
                fileName = savedInstanceState.getString("FileName");
            }
        }
        if (core == null) {
            Intent intent = getIntent();
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                Uri uri = intent.getData();
                // Decoding turns escaped characters in the URI back into the real file path.
                final String path = Uri.decode(uri.getEncodedPath());
                core = openDocument(path); 
            }
            else
            {
            	XPSBook b =(XPSBook)this.getData(); 
	            core = openDocument(b.getFile());
	            
	            setTitle(b.getTitle());
            }
            
            if (core != null && core.needsPassword()) {
                locked = true; // the reader is set up once the password is right
            }
            else if (core != null && core.countPages() == 0)
            {
                // A document with zero pages is handled like one that failed to open.
                core = null;
            }
        }
		
        // Covers every open failure: the dialog's button runs ExitOnClickListener, and onCreate
        // returns before any layout is set.
        if (core == null)
		{
			AlertDialog alert = dialogBuilder.create();
			alert.setTitle(R.string.cannot_open_document);
			alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
				new ExitOnClickListener(this));
			alert.show();
			return;
		}

		setContentView(R.layout.pdf_reader);

		// A title set from the book wins; the file name is used only when no title was set.
		if(getTitle()==null || getTitle().length()<=0) {
			setTitle(fileName);
		}
		
		 this.showNavbar();
 
	      getNavBar().setTitle(getTitle());  
	      getNavBar().setRightButton(null, R.drawable.share_icon);  
	      getNavBar().setRightButtonListener(new ToggleChromeListener(this));
	      // The right button has a click listener and is also registered for the context menu that
	      // toggleShareMode opens.
	      registerForContextMenu(getNavBar().getRightButton());

		if (locked)
			askPassword(savedInstanceState);
		else
			setupReader(savedInstanceState);
	}

	/**
	 * The OK button's PasswordDialogListener receives the saved state so it can go on to set up
	 * the reader; Cancel runs FinishDialogListener.
	 */
	public final void askPassword(Bundle savedInstanceState)
	{
		passwordInput = new EditText(this);
		passwordInput.setInputType(EditorInfo.TYPE_TEXT_VARIATION_PASSWORD);
		passwordInput
			.setTransformationMethod(new PasswordTransformationMethod());
		
		AlertDialog alert = dialogBuilder.create();
		alert.setTitle(R.string.enter_password);
		alert.setView(passwordInput);
		alert.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.ok),
			new PasswordDialogListener(this,savedInstanceState));
		alert.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.cancel),
			new FinishDialogListener(this));
		alert.show();
	}

	/**
	 * Must run after setContentView, because it looks up the title panel and the content frame; it
	 * builds the reader view over the core, restores the page, then adds the view and the share
	 * overlay.
	 */
	public final void setupReader(Bundle savedInstanceState) {
		if (core != null) {
			readerView = new PdfReaderView(this,this);
			readerView.setAdapter(new MuPDFPageAdapter(this,this, core));

			titleBar =findViewById(R.id.title_panel);
			seekBar = (SeekBar)titleBar.findViewById(R.id.page_slider);
			pageLabel = (TextView)titleBar.findViewById(R.id.page_number);
			pageLabel.setVisibility(View.INVISIBLE);
			seekBar.setVisibility(View.INVISIBLE);

			// For 5 pages, max is 4 and seekScale is ((4+9)/4)*2 = 6, so the slider spans 0..24;
			// 100 pages give seekScale 2. The floor of 1 keeps a one-page document from dividing
			// by zero.
			int max = Math.max(core.countPages() - 1,1);
			seekScale = (((max+10) - 1) / max) * 2;

			seekBar.setOnSeekBarChangeListener(new PageSeekBarListener(this));

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Reads the page that onPause and onSaveInstanceState stored under "page"+fileName,
			// and starts at page 0 for a file not seen before.
			readerView.setDisplayedViewIndex(prefs.getInt("page" + fileName, 0));

			// The buttons start shown unless the saved state marks them hidden; buttonsVisible is
			// still false here, so showButtons runs its animation.
			if (savedInstanceState == null
				|| !savedInstanceState.getBoolean("ButtonsHidden", false)) {
				showButtons();
			}
			FrameLayout layout = (FrameLayout)findViewById(R.id.content);
			layout.addView(readerView, ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
			// The share overlay sits above the reader and stays hidden until toggleShareMode shows
			// it.
			shareImageView = new ScreenshotView(this, this, readerView);
			shareImageView.setVisibility(View.GONE);
			layout.addView(shareImageView, -1, -1);
		}
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// The core goes to the next instance and the field is cleared, so the onDestroy that
		// follows does not free it.
		MuPDFCore mycore = core;
		core = null;
		return mycore;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (fileName != null && readerView != null) {
			outState.putString("FileName", fileName);

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("page" + fileName, readerView.getDisplayedViewIndex());
			edit.commit();
		}

		// Only the hidden state is written; a missing key reads as shown in setupReader.
		if (!buttonsVisible)
			outState.putBoolean("ButtonsHidden", true);
	}

	@Override
	protected void onPause() {
		super.onPause();
        
		// The page is saved on every pause as well, so it is kept even when no instance state is
		// saved.
		if (fileName != null && readerView != null) {
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putInt("page" + fileName, readerView.getDisplayedViewIndex());
			edit.commit();
		}
	}

	@Override
	public void onDestroy() {
		if (readerView != null) {
			// Releases the page views' bitmaps before the core they are rendered from is freed.
			readerView.applyToChildren(new ReleaseBitmapsViewMapper(this));
		}
		if (core != null)
			core.onDestroy();
        if (alertTask != null) {
            alertTask.cancel(true);
            alertTask = null;
        }
		core = null;
		super.onDestroy();
	}

	final void showButtons() {
		if (core == null)
			return;
		// The flag stops repeated calls from restarting the animation; the slider range is
		// recomputed from the page count each time.
		if (!buttonsVisible) {
			buttonsVisible = true;
			// Update page number text and slider
			int index = readerView.getDisplayedViewIndex();
			updatePageLabel(index);
			seekBar.setMax((core.countPages() - 1) * seekScale);
			seekBar.setProgress(index * seekScale);

			// Slides the slider up from one slider-height below its place over 200 ms; hideButtons
			// runs the reverse.
			TranslateAnimation anim = new TranslateAnimation(0, 0, seekBar.getHeight(), 0);
			anim.setDuration(200);
			anim.setAnimationListener(new FadeInListener(this));
			seekBar.startAnimation(anim);
		}
	}

	final void hideButtons() {
		// Uses seekBar without a core check, so setupReader must have run first.
		if (buttonsVisible) {
			buttonsVisible = false;
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, seekBar.getHeight());
			anim.setDuration(200);
			anim.setAnimationListener(new FadeOutListener(this));
			seekBar.startAnimation(anim);
		}
	}

	private void updatePageLabel(int index)
	{
		if (core != null) {
			int pages = core.countPages();

			// The index is zero-based, so the first of 12 pages reads "1 / 12".
			pageLabel.setText(String.format("%d / %d", index+1, pages));
		}
	}

	@Override
	protected void onStart() {
		// Alerts run only with an open core, and restartAlerts also clears any task left over from
		// before.
		if (core != null) {
			core.startAlerts();
			restartAlerts();
		}

		super.onStart();
	}

	@Override
	protected void onStop() {
		// Undoes onStart: clears the flag, drops the dialog and the task, then stops the core's
		// alerts.
		if (core != null) {
			alertsActive = false;
			if (alertDialog != null) {
				alertDialog.cancel();
				alertDialog = null;
			}
			if (alertTask != null) {
				alertTask.cancel(true);
				alertTask = null;
			}
			core.stopAlerts();
		}

		super.onStop();
	}

	@Override
	public void performPickFor(FilePicker picker) {
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		// Only the share button's menu is filled, and only once shareHelper exists.
		if(v==this.getNavBar().getRightButton() && shareHelper !=null) {
			menu.setHeaderTitle(R.string.share_menu_title);
			List<Integer> ids = shareHelper.getEnabledIds();
			if(ids!=null) {
				int i=1;
				for(Integer id: ids) {
					// Each id serves as both the item id and the title resource id; the order
					// starts at 1 and follows the list.
					menu.add(0, id, i, id);
					i++;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The share title comes from the book data, or from the nav bar title when there is no
		// book data.
		XPSBook data = (XPSBook)this.getData();
		ShareParams info = new ShareParams();
		if(data!=null) {
			info.title = data.getTitle(); 
		} else {
			info.title = this.getNavBar().getTitle();
		}
		
		info.imagePath = XPSService.getInstance().getConfig().getCachePath()+"share_image.png";
		// Returns false while no share manager has been created.
		boolean b = shareHelper!=null && shareHelper.share(this, item.getItemId(), info);
		return b;
	}

}
