/*
 * Builds an Android form screen from the fields of an XPSForm, collects the entered values, and
 * posts them to XPSService. onCreate turns the current data into a form: a non-form item is
 * treated as a channel and its form is fetched by link. It then starts loading, and the result
 * arrives in dataDidFinish. On a load, buildFields creates one row per field and gives each input
 * view the id baseViewId plus the field's index. submitForm walks the same child list with a
 * counter that starts at baseViewId, so view ids and field order must stay in step. Image,
 * signature, option and lookup fields keep their target in pendingView and receive results in
 * onActivityResult or onResult; copied or generated files are listed in tempFiles and deleted in
 * onDestroy.
 */
package com.lorrazo.xps.activity;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.lib.XPSService;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XItem;
import com.lorrazo.xlib.ui.XBitmapDrawable;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUiSkin;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xps.R;
import com.lorrazo.xps.adapter.ItemSpinnerAdapter;
import com.lorrazo.xps.base.BaseActivity;
import com.lorrazo.xps.base.ResultCallback;
import com.lorrazo.xps.support.UiHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements ResultCallback so onResult can receive results for request codes 3 and 4 and apply
 * them to pendingView.
 */
public class FormActivity extends BaseActivity implements ResultCallback {
	/**
	 * First view id used for fields: field i gets baseViewId + i. For example, the child at index
	 * 2 gets 0x1F000003. Fields with no view (types 10, 7 and 17) still use up an index.
	 */
	final int baseViewId = 0x1F000001;
	/**
	 * Set true by submitForm just before postForm, so the next successful dataDidFinish is handled
	 * as a submit response instead of a form load.
	 */
	protected boolean submitted = false;
	/**
	 * Height in pixels of the line drawn between consecutive fields of the same group; a value of
	 * zero or less turns dividers off.
	 */
	protected int dividerHeight = 1;
	/** 待处理的回调用View */
	View pendingView = null;
	/** 临时文件，在Activity销毁时删除 */
	private ArrayList<String> tempFiles = null;
	/** 标识是否还在定位中 */
	boolean locating = false;
	/** 定位数据接收View */
	View locationView = null;
	/** 主干样式 */
	private XUiSkin skin = null;
	/** 标题颜色 */
	private int titleColor;
	/** 标签颜色 */
	private int labelColor;
	/** 输入类组件到字段映射表 */
	HashMap<View, XPSFormField> viewFields;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an implementation the activity returns before setContentView, so no layout or
		// tempFiles list is created.
		if (getImpl() == null)
			return;
		
		XPSData data = getData();
		// Any data that is not already a form is cast to XPSChannel below, so it must be a channel
		// whose link names a form.
		if (data != null && !(data instanceof XPSForm)) {
			data = XPSService.getInstance().getForm(data.link);
			if (data != null) {
				((XPSForm)data).title = (((XPSChannel)getData()).title);
				((XPSForm)data).bindTo = ((XPSChannel)getData());
				setData(data);
			} else {
				data = null;
			}
		}
		
		setContentView(R.layout.form);
		showNavbar();
		// Passing null clears any custom back handler on the nav bar.
		getNavBar().setBackListener(null);
		
		// Created before openData because image and signature results append to this list.
		tempFiles = new ArrayList<String>(2);
		
		// When no form could be resolved, the layout stays empty and no load is started.
		if (data != null){
			setUpdateIndicator(true);
			openData();
		}
	}

	/**
	 * Called when loading or posting finishes; any non-zero state returns at once and leaves the
	 * update indicator showing.
	 */
	@Override
	public void dataDidFinish(int state) {
		if (0 != state)
			return;
		setUpdateIndicator(false);
		
		if (submitted){
			XPSForm form = (XPSForm)getData();
			// After a submit, rdataType 2 opens the bound channel and 7 opens the returned
			// formResult file as a uiType 8 channel for request code 1. Any other type only shows
			// a confirmation message.
			if (2 == form.rdataType) {
				new XPSDataIntent(this, form.bindTo).launch(this);
			} else if (7 == form.rdataType) {
				XPSChannel chan = new XPSChannel();
				chan.uiType = 8;
				chan.link = "file://" + form.formResult;
				new XPSDataIntent(this, chan).launchForResult(this, 1);
			} else {
				showMessage(R.string.formSubmitted);
			}
		} else {
			buildFields();
			// A form that contains its own type 17 submit button gets no nav bar submit button, so
			// there is only one submit trigger.
			if (((XPSForm)getData()).findFieldByType(17) == null) {
				getNavBar().setRightButton(getResources().getString(R.string.submit), 0);
				getNavBar().setRightButtonListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitForm();
					}
				});
			}
		}
	}
	
	/**
	 * A single listener instance is shared by every type 15 picker field.
	 */
	private View.OnClickListener pickerClickListener = new SignClickListener(this);
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Every recorded path is deleted, including the repeated sign.png entries; the result of
		// delete is ignored.
		if (tempFiles != null) {
			for (String f: tempFiles){
				File fc = new File(f);
				fc.delete();
			}
		}
	}

	/** 定位结束: 已定位或超时 */
	final void stopLocating() {
		locating = false;
		locationView.removeCallbacks(locationTimeout);
	}

	/**
	 * Copies each view's state into its field, validates text fields, then posts the form. It
	 * stops at the first text field that fails validation and shows an error dialog. Fields
	 * checked before that one keep their new values, and submitted stays false.
	 */
	protected final void submitForm() {
		XPSForm form = (XPSForm)getData();
		Iterator<IXData> fields = form.getChilds().iterator();
		int id = baseViewId;
		while (fields.hasNext()) {
			IXData field = fields.next();
			View v = findViewById(id);
			// The id still advances for fields without a view, so the counter keeps matching
			// baseViewId + index.
			if (v == null) {
				id++;
				continue;
			}
			XPSFormField ef = ((XPSFormField) field);
			// A disabled EditText, such as the location field, supplies its tag instead of its
			// text. When it has no tag, the field keeps its previous value.
			if (v instanceof EditText) {
				if (v.isEnabled())
					ef.setValue(((EditText) v).getText().toString());
				else if (v.getTag() != null)
					ef.setValue(v.getTag().toString());
					
				// A null value counts as length 0. For example, with minLength 3 the text "ab"
				// gives 2 < 3 and shows fieldTooShort.
				int len = ef.getValue()!=null?ef.getValue().length():0;
				if (ef.required && len <= 0) {
					v.setFocusable(true);
					String format = getResources().getString(R.string.fieldRequired);
					mImpl.showErrorDialog(String.format(format, ef.title));
					return;
				} else if (len < ef.minLength) {
					v.setFocusable(true);
					String format = getResources().getString(R.string.fieldTooShort);
					mImpl.showErrorDialog(String.format(format, ef.title, ef.minLength));
					return;
				}
			} else if (v instanceof RadioGroup) {
				RadioGroup rv = (RadioGroup) v;
				int radios = rv.getChildCount();
				StringBuilder ssb = new StringBuilder();
				for (int i = 0; i < radios; i++) {
					CompoundButton rb = (CompoundButton) rv.getChildAt(i);
					if (rb.isChecked()) {
						if (ssb.length() > 0)
							ssb.append(',');
						ssb.append(rb.getTag());
					}
				}
				ef.setValue(ssb.toString());
			} else if (v instanceof TableLayout && v.getTag() != null) {
				@SuppressWarnings("unchecked")
				ArrayList<CompoundButton> cbs = (ArrayList<CompoundButton>) v.getTag();
				StringBuilder ssb = new StringBuilder();
				Iterator<CompoundButton> cvs = cbs.iterator();
				while (cvs.hasNext()) {
					CompoundButton rb = cvs.next();
					if (rb.isChecked()) {
						if (ssb.length() > 0)
							ssb.append(',');
						ssb.append(rb.getTag());
					}
				}
				ef.setValue(ssb.toString());
			} else if (v instanceof Spinner) {
				Spinner sp = (Spinner) v;
				// A position below zero means nothing is selected, and the value is stored as an
				// empty string.
				int pos = sp.getSelectedItemPosition();
				if (pos >= 0) {
					ef.setValue(((ItemSpinnerAdapter)sp.getAdapter()).getValue(pos));
				} else {
					ef.setValue("");
				}
			} else {
				// Image items, clickable fields, pickers and toggle rows carry their value as a
				// tag; a view without a tag submits "".
				if (v.getTag() != null) {
					ef.setValue(v.getTag().toString());
				} else {
					ef.setValue("");
				}
			}
			id++;
		}
		setUpdateIndicator(true);
		submitted = true;
		// setResult(1) runs right after posting, before the post completes.
		XPSService.getInstance().postForm(form, this);
		setResult(1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request 1 comes from the gallery and camera intents started in onContextItemSelected,
		// and it only applies while a view is waiting for an image.
		if (requestCode == 1 && pendingView != null) {
			if (resultCode == RESULT_OK) {
				// The camera may return no data, so the URI stored on pendingView by the
				// take-photo action is used instead.
				Uri imgUri = data == null || data.getData() == null ? (Uri) pendingView.getTag() : data.getData();
				String name = null;
				Cursor cr = getContentResolver().query(imgUri, null, null, null, null);
				if (cr != null && cr.moveToFirst()) {
					name = cr.getString(cr.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
				} else {
					// When the media query returns no row, the URI path is used as the name for
					// extracting the extension.
					name = imgUri.getPath();
				}
				// The extension starts at the last dot after position 0. For example, "IMG_1.jpg"
				// gives ".jpg", and with two earlier temp files the copy goes to cachePath +
				// "tmp_fp_2.jpg". A name without such a dot is used whole as the suffix.
				int index = name.lastIndexOf('.');
				String ext = index > 0? name.substring(index) : name;
				
				String path = XPSService.getInstance().getConfig().getCachePath() + "tmp_fp_"
						+ tempFiles.size() + ext;
				if (copyUriToFile(imgUri, path)) {
					ImageView uv = (ImageView) pendingView;
					((View)uv.getParent()).setTag(path);
					uv.setImageBitmap(XBitmapPool.getInstance().loadBitmap(path));
					View delBtn = ((View)uv.getParent()).findViewById(R.id.deleteButton);
					if (delBtn != null) delBtn.setVisibility(View.VISIBLE);
				}
				// The path is recorded even when the copy fails, so onDestroy also removes any
				// partial file.
				tempFiles.add(path);
			} else {
				// 若取消操作，将标签重设为null
				((View)pendingView.getParent()).setTag(null);
			}
		}
	}
	
	/**
	 * Copies the URI's content into the file at path in 4096-byte chunks. It returns false when no
	 * stream opens or any exception occurs, and a partially written file may be left behind.
	 */
	private boolean copyUriToFile(Uri uri, String path) {
		InputStream in = null;
		FileOutputStream fos = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) return false;
			fos = new FileOutputStream(path);
			byte[] buff = new byte[4096];
			// Starting at 1 makes the loop run at least once; it ends when read returns 0 or -1.
			int len = 1;
			while (len > 0){
				len = in.read(buff);
				if (len > 0)
					fos.write(buff, 0, len);
				fos.flush();
			}
			fos.close();
			fos = null;
			in.close();
			in = null;
			return true;
		} catch (Exception e) {
		} finally {
			if (fos != null){
				try {
					fos.close();
				} catch (Exception e){}
			}
			if (in != null){
				try {
					in.close();
				} catch (Exception e){}
			}
		}
		return false;
	}

	/** 创建右键菜单（用户拍照） */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// The item ids are the string resource ids themselves, which is what onContextItemSelected
		// compares against.
		menu.add(0, R.string.takePhoto, 1,  R.string.takePhoto);
		menu.add(0, R.string.chooseImage, 2,  R.string.chooseImage);
	}
	
	/** 选中右键菜单（获取图片） */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		if (R.string.chooseImage == item.getItemId()) {
			Intent getImage = new Intent(Intent.ACTION_GET_CONTENT);
			getImage.setType("image/*");
        	startActivityForResult(getImage,1);
		} else if (R.string.takePhoto == item.getItemId()) {
			// A MediaStore entry is inserted first so the camera writes to a known URI. That URI
			// is kept as pendingView's tag, which requires pendingView to be set before this menu
			// is used.
			Intent cameraImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            ContentValues values = new ContentValues(3);
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "xpsform_camera.jpg");
            values.put(MediaStore.Images.Media.DESCRIPTION, "XPS capture");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri imageUri = getContentResolver().insert(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            cameraImage.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            pendingView.setTag(imageUri);
        	startActivityForResult(cameraImage,1);
		} else {
			return super.onContextItemSelected(item);
		}
		return true;
	}
	
	@Override
	public final void onResult(int requestCode, int resultCode, Object extdata) {
		if (pendingView == null) return;
		if (3 == requestCode) {
			ImageView iv = (ImageView)pendingView.findViewById(R.id.fieldBox);
			iv.setImageDrawable(null);
			String path = XPSService.getInstance().getConfig().getCachePath() + "sign.png";
			// The path is added on each signature result, including a cancel, so onDestroy may try
			// to delete the same file more than once.
			tempFiles.add(path);
			if (resultCode != RESULT_CANCELED) {
				iv.setImageBitmap(XBitmapPool.getInstance().loadBitmap(path));
				pendingView.setTag(path);
			} else {
				pendingView.setTag(null);
			}
		} else if (4 == requestCode) {
			if (extdata != null) {
				// An XItem stores its Value as the tag and shows its Name; any other object is
				// stored as it is and shown through toString.
				if (extdata instanceof XItem) {
					XItem it = (XItem)extdata;
					pendingView.setTag(it.Value);
					TextView twv = (TextView)pendingView.findViewById(R.id.itemText);
					if (twv != null) twv.setText(it.Name);
				} else {
					pendingView.setTag(extdata);
					TextView twv = (TextView)pendingView.findViewById(R.id.itemText);
					if (twv != null) twv.setText(extdata.toString());
				}
			}
        }
		pendingView = null;
	}

	/**
	 * Rebuilds the field views under formContent and records which field each clickable view
	 * belongs to. Each run of consecutive fields with the same non-empty group goes into one
	 * framed box, and fields with an empty group go straight into the content layout. For example,
	 * groups "", "", "A", "A" give: field 0 in the content, field 1 in the content after a
	 * divider, field 2 in a new box, and field 3 in that box after a divider.
	 */
	private void buildFields() {
		if (viewFields == null) {
			viewFields = new HashMap<View, XPSFormField>(2);
		} else {
			viewFields.clear();
		}
		LinearLayout plv = (LinearLayout) findViewById(R.id.formContent);
		XPSForm form = ((XPSForm) getData());
		List<IXData> fields = form.getChilds();
		
		skin = form.getSkin();
		if (skin != null) {
			XUiSkin bgSkin = skin.getContainer("background");
			if (bgSkin != null) {
				// The background skin is applied to formContent's parent rather than to
				// formContent itself.
				bgSkin.setBackground((View)plv.getParent());
			}
		}
		titleColor = getResources().getColor(R.color.title);
		if (skin != null && skin.hasAttribute("titleColor")) {
			titleColor = skin.getColor("titleColor");
		}
		// Labels use the same color as titles.
		labelColor = titleColor;
		
		int cellBackgroundColor = 0;
		if (skin != null && skin.hasAttribute("cellBackgroundColor")) {
			cellBackgroundColor = skin.getColor("cellBackgroundColor");
		}
		
		String pg = "";
		LinearLayout rdest = plv;
		// A 6dp unit used for margins and padding throughout the layout.
		int minm = UiHelper.obtain().dipToPx(6);
		LinearLayout.LayoutParams fullp = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams wrapp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// Zero-ish width with weight 1 makes the input take whatever width the label leaves.
		LinearLayout.LayoutParams fillp = new LinearLayout.LayoutParams(
				1, LayoutParams.WRAP_CONTENT);
		fillp.weight = 1.0f;
		// True after a type 10 or 17 field, which suppresses the divider before the next field in
		// the same group.
		boolean prevSpecial = false;
		for (int i = 0, size = fields.size(); i < size; i++) {
			XPSFormField field = (XPSFormField) fields.get(i);
			
			if (field.group == null) {
				field.group = "";
			}
			// A group is compared only with the previous field's group, so a group that appears
			// again after another group gets a new box.
			if (!(field.group.equals(pg))) {
				pg = field.group;
				if (pg.length() > 0) {
					rdest = new LinearLayout(this);
					rdest.setOrientation(LinearLayout.VERTICAL);
					plv.addView(rdest, new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
					LinearLayout.LayoutParams ddest = (LinearLayout.LayoutParams) rdest
							.getLayoutParams();
					ddest.topMargin = minm;
					ddest.bottomMargin = minm;
					int strokeWidth = UiHelper.obtain().dipToPx(1);
					rdest.setPadding(strokeWidth, minm, strokeWidth, minm);
					
					if (skin != null && skin.hasAttribute("cellBackgroundColor")) {
						XBitmapDrawable rectd = new XBitmapDrawable(getResources());
						rectd.setCornerRadius(UiHelper.obtain().dipToPx(6), true, true);
						rectd.setBgColor(skin.getColor("cellBackgroundColor"));
						rectd.getDrawEffect().setBorder(skin.getColor("frameColor"), strokeWidth);
						rdest.setBackgroundDrawable(rectd);
					}
				} else {
					rdest = plv;
				}
			} else {
				// Dividers appear only between fields of the same group, never before the first
				// field, never after a special field, and never before a type 17 button.
				if (!prevSpecial && dividerHeight > 0 && i > 0
						&& 17 != field.type) {
					LinearLayout divRow = new LinearLayout(this);
					divRow.setOrientation(LinearLayout.HORIZONTAL);
					divRow.setBackgroundColor(cellBackgroundColor);
					rdest.addView(divRow, fullp);
					divRow.setPadding(0, minm, 0, minm);
					View div = new View(this);
					if (skin != null && skin.hasAttribute("frameColor")) {
						div.setBackgroundColor(skin.getColor("frameColor"));
					} else {
						div.setBackgroundColor(getResources().getColor(R.color.divider));
					}
					LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(
							LayoutParams.FILL_PARENT, dividerHeight);
					dp.leftMargin = dp.rightMargin = 1;
					divRow.addView(div, dp);
				}
			}
			
			// Type 10 adds no view; it only suppresses the next divider.
			if (10 == field.type) {
				prevSpecial = true;
			} else if (7 == field.type) {
				TextView titleTv = new TextView(this);
				titleTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
				titleTv.setTextColor(titleColor);
				titleTv.setText(field.desc);
				rdest.addView(titleTv, fullp);
				prevSpecial = false;
			} else if (17 == field.type) {
				Button b = new Button(this);
				b.setText(field.title);
				if (skin != null && skin.hasAttribute("buttonTitleColor")) {
					b.setTextColor(skin.getColor("buttonTitleColor"));
				} else {
					b.setTextColor(titleColor);
				}
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						submitForm();
					}
				});
				rdest.addView(b, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
				LinearLayout.LayoutParams dest = (LinearLayout.LayoutParams) b.getLayoutParams();
				dest.topMargin = minm;
				dest.bottomMargin = minm;
				dest.leftMargin = UiHelper.obtain().dipToPx(20);
				dest.rightMargin = dest.leftMargin;
				prevSpecial = true;
			} else if (5 == field.type
					|| 9 == field.type) {
				View signBtn = getLayoutInflater().inflate(
						R.layout.formImageItem, plv, false);
				signBtn.setId(baseViewId + i);
				signBtn.setOnClickListener(new FormMenuClickListener(this));
				registerForContextMenu(signBtn);
				TextView btnTitle = (TextView) signBtn.findViewById(R.id.itemText);
				btnTitle.setTextColor(labelColor);
				btnTitle.setText(field.desc);
				if (skin != null && skin.hasAttribute("arrowColor")) {
					ImageView iv = (ImageView) signBtn.findViewById(R.id.arrow);
					if (iv != null) {
						iv.setColorFilter(skin.getColor("arrowColor"), PorterDuff.Mode.SRC_ATOP);
					}
				}
				signBtn.setBackgroundColor(cellBackgroundColor);
				rdest.addView(signBtn, fullp);
				if (skin != null && skin.hasAttribute("frameColor")) {
					View frview = signBtn.findViewById(R.id.fieldBox);
					if (frview != null && frview.getBackground() != null) {
						Drawable dw = frview.getBackground();
						if (dw != null) {
							dw.setColorFilter(skin.getColor("frameColor"), PorterDuff.Mode.SRC_IN);
						}
					}
				}
				prevSpecial = false;
			} else if (14 == field.type) {
				// Types 14, 18 and 19 share the same clickable row and differ only in their click
				// listener. They are the only views mapped in viewFields.
				View signBtn = createClickableField(field, plv, new FormOptionDialogListener(this));
				signBtn.setBackgroundColor(cellBackgroundColor);
				signBtn.setId(baseViewId + i);
				viewFields.put(signBtn, field);
				rdest.addView(signBtn, fullp);
				prevSpecial = false;
			} else if (18 == field.type) {
				View signBtn = createClickableField(field, plv, new FormLookupListener(this));
				signBtn.setBackgroundColor(cellBackgroundColor);
				signBtn.setId(baseViewId + i);
				viewFields.put(signBtn, field);
				rdest.addView(signBtn, fullp);
				prevSpecial = false;
			} else if (19 == field.type) {
				View signBtn = createClickableField(field, plv, new FormChoiceListener(this));
				signBtn.setBackgroundColor(cellBackgroundColor);
				signBtn.setId(baseViewId + i);
				viewFields.put(signBtn, field);
				rdest.addView(signBtn, fullp);
				prevSpecial = false;
			} else {
				LinearLayout oneLine = new LinearLayout(this);
				oneLine.setOrientation(LinearLayout.HORIZONTAL);
				oneLine.setGravity(Gravity.TOP);
				oneLine.setBackgroundColor(cellBackgroundColor);
				oneLine.setPadding(minm, 0, minm, 0);
				View v = null;
				
				String ident = field.getValue();
				switch (field.type) {
				// The location field is read-only. If GPS is enabled, it requests updates from the
				// GPS and network providers every 200 ms and posts locationTimeout to fire after
				// 2000 ms. Only the last type 11 field is kept as locationView.
				case 11:
					EditText edt = new EditText(this);
					v = edt;
					edt.setHint(field.desc);
					edt.setText(ident);
					edt.setEnabled(false);
					
					this.locationView = edt;
					LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					if (lm != null) {
						// 检查是否打开GPS
						try {
							if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
								this.locating = true;
								lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 200, 0, locationListener);
								lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 200, 0, locationListener);
								edt.postDelayed(locationTimeout, 2000);
							}
						} catch (Throwable t) {
							// 捕捉异常，防止程序崩溃
							XLog.getLog().error("FormActivity getLocation error:", t);
						}
					}
					break;
				case 12:
					v = createCheckBoxes(field);
					break;
				case 13:
					v = createRadioButtons(field);
					break;
				// A toggle is configured only when the field has exactly two options: the first is
				// the off text and the second the on text. It starts checked when the value equals
				// the second option's Value.
				case 20:
					{
						LinearLayout containerRow = new LinearLayout(this);
						v = containerRow;
						containerRow.setOrientation(LinearLayout.HORIZONTAL);
						containerRow.setGravity(Gravity.RIGHT);
						
						ToggleButton toggleBtn = new ToggleButton(this);
						toggleBtn.setTextColor(labelColor);
						List<XItem> items = field.getOptionList();
						if (items != null && 2 == items.size()) {
							toggleBtn.setTextOff(items.get(0).Name);
							toggleBtn.setTextOn(items.get(1).Name);
							if (field.getValue() != null && field.getValue().equals(items.get(1).Value)){
								toggleBtn.setChecked(true);
							} else {
								toggleBtn.setChecked(false);
							}
							toggleBtn.setTag(items);
						}
						toggleBtn.setOnCheckedChangeListener(new FormCheckChangeListener(this));
						containerRow.addView(toggleBtn);
						LinearLayout.LayoutParams cbodest = (LinearLayout.LayoutParams) 
								toggleBtn.getLayoutParams();
						cbodest.rightMargin = UiHelper.obtain().dipToPx(10);
					}
					break;
				case 15:
					v = this.getLayoutInflater().inflate(
							R.layout.formPickerItem, oneLine, false);
					v.findViewById(R.id.fieldBox).setOnClickListener(pickerClickListener);
					break;
				default:
					break;
				}
				
				// Every type not handled above becomes an EditText, whose input type is chosen
				// from the field type below.
				if (v == null) {
					EditText edt = new EditText(this);
					v = edt;
					edt.setHint(field.desc);
					edt.setText(ident);
					if (field.maxLength > 0) {
						edt.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
								field.maxLength) });
					}
					switch (field.type) {
					case 2:
						edt.setInputType(InputType.TYPE_CLASS_NUMBER);
						break;
					case 4:
						edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
						break;
					case 3:
						edt.setInputType(InputType.TYPE_CLASS_PHONE);
						break;
					case 6:
						edt.setMinLines(4);
						edt.setGravity(Gravity.TOP);
						break;
					case 8:
						edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
						break;
					case 1:
						edt.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
						break;
					case 0:
						edt.setMaxLines(1);
						break;
					default:
						break;
					}
				}
				
				// Tints an arrow only if the inflated view, such as the picker item, contains one.
				if (skin != null && skin.hasAttribute("arrowColor")) {
					ImageView iv = (ImageView) v.findViewById(R.id.arrow);
					if (iv != null) {
						iv.setColorFilter(skin.getColor("arrowColor"), PorterDuff.Mode.SRC_ATOP);
					}
				}
				v.setId(baseViewId + i);
				TextView hoverTv = new TextView(this);
				hoverTv.setTextColor(titleColor);
				hoverTv.setText(field.title);
				hoverTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				oneLine.addView(hoverTv, wrapp);
				if (v instanceof TextView) {
					TextView rtv = (TextView) v;
					int opts = rtv.getImeOptions();
					// The last field in the list gets the Done action and every other text field
					// gets Next. This goes by list index, so a text field followed only by
					// non-text fields still shows Next.
					if ((i + 1) == size) {
						rtv.setImeOptions(opts | EditorInfo.IME_ACTION_DONE);
					} else {
						rtv.setImeOptions(opts | EditorInfo.IME_ACTION_NEXT);
					}
					hoverTv.setPadding(0, 0, minm, 0);
				} else {
					// Non-text inputs push the label down 8dp so it lines up with their content.
					hoverTv.setPadding(0, UiHelper.obtain().dipToPx(8), minm, 0);
				}
				oneLine.addView(v, fillp);
				rdest.addView(oneLine, fullp);
				
				// Recolors the fieldBox background of a picker row when the skin defines a frame
				// color.
				if (skin != null && skin.hasAttribute("frameColor")) {
					View frview = oneLine.findViewById(R.id.fieldBox);
					if (frview != null && frview.getBackground() != null) {
						Drawable dw = frview.getBackground();
						if (dw != null) {
							dw.setColorFilter(skin.getColor("frameColor"), PorterDuff.Mode.SRC_IN);
						}
					}
				}
				prevSpecial = false;
			}
		}
	}

	/**
	 * Inflates a link row using the host's layout params but does not attach it, so the caller
	 * must add it. The itemTitle view is optional in the layout.
	 */
	private View createClickableField(XPSFormField field, ViewGroup viewHost, View.OnClickListener clicker) {
		View signBtn = getLayoutInflater().inflate(
				R.layout.formLinkItem, viewHost, false);
		signBtn.setOnClickListener(clicker);
		TextView tv = (TextView) signBtn
				.findViewById(R.id.itemText);
		tv.setText(field.desc);
		tv.setTextColor(labelColor);
		tv = (TextView) signBtn
				.findViewById(R.id.itemTitle);
		if (tv != null) {
			tv.setText(field.title);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setTextColor(titleColor);
		}
		
		if (skin != null && skin.hasAttribute("arrowColor")) {
			ImageView iv = (ImageView) signBtn.findViewById(R.id.arrow);
			if (iv != null) {
				iv.setColorFilter(skin.getColor("arrowColor"), PorterDuff.Mode.SRC_ATOP);
			}
		}
		return signBtn;
	}

	/**
	 * With param <= 1, the checkboxes go into one RadioGroup, vertical for 1 and horizontal
	 * otherwise, so submitForm's RadioGroup branch collects them. A larger param lays them out in
	 * a table with param boxes per row.
	 */
	private View createCheckBoxes(XPSFormField field) {
		CheckBox cb;
		List<XItem> items = field.getOptionList();
		View signBtn;
		LinearLayout.LayoutParams fillp = new LinearLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fillp.weight = 1.0f;
		fillp.leftMargin = UiHelper.obtain().dipToPx(this, 10);
		String ident = field.getValue();
		if (ident != null) {
			// The stored value is wrapped in commas so matching is by whole option. For example,
			// "a,b" becomes ",a,b,", which contains ",b," but not ",ab,".
			ident = "," + ident + ",";
		}
		if (field.param <= 1) {
			LinearLayout layout = new RadioGroup(this);
			if (1 == field.param) {
				layout.setOrientation(LinearLayout.VERTICAL);
			} else {
				layout.setOrientation(LinearLayout.HORIZONTAL);
			}
			for (int k = 0; k < items.size(); k++) {
				cb = new CheckBox(this);
				XItem oi = items.get(k);
				cb.setText(oi.Name);
				cb.setTag(oi.Value);
				cb.setTextColor(titleColor);
				cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				layout.addView(cb, fillp);
				
				if (ident != null){
					if (ident.indexOf("," + oi.Value + ",") >= 0) {
						cb.setChecked(true);
					}
				}
			}
			signBtn = layout;
		} else {
			TableLayout tableLayout = new TableLayout(this);
			tableLayout.setOrientation(LinearLayout.VERTICAL);
			ArrayList<CompoundButton> linkedCbs = new ArrayList<CompoundButton>();
			tableLayout.setTag(linkedCbs);
			TableRow tr = null;
			int radios = 0;
			LinearLayout.LayoutParams tparam = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tparam.weight = 1.0f;
			tparam.leftMargin = UiHelper.obtain().dipToPx(this, 10);
			for (int k = 0; k < items.size(); k++) {
				if (radios == 0) {
					tr = new TableRow(this);
					tableLayout.addView(tr, new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
				// radios counts the columns used in the current row and resets when it reaches
				// param. For example, param 3 with 7 items gives rows of 3, 3 and 1.
				radios++;
				if (radios == field.param)
					radios = 0;
				
				cb = new CheckBox(this);
				XItem oi = items.get(k);
				cb.setText(oi.Name);
				cb.setTag(oi.Value);
				cb.setTextColor(titleColor);
				cb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tr.addView(cb, tparam);
				if (ident != null){
					if (ident.indexOf("," + oi.Value + ",") >= 0) {
						cb.setChecked(true);
					}
				}
				linkedCbs.add(cb);
			}
			signBtn = tableLayout;
		}
		return signBtn;
	}
	
	/**
	 * Builds single-choice buttons with the same param-driven layout as createCheckBoxes. The
	 * first option is checked by default, and an option matching the field's value is checked
	 * after it.
	 */
	private View createRadioButtons(XPSFormField field) {
		RadioButton rb;
		List<XItem> items = field.getOptionList();
		View v = null;
		if (field.param <= 1) {
			RadioGroup fillChoices = new RadioGroup(this);
			RadioGroup.LayoutParams fillp = new RadioGroup.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			fillp.weight = 1.0f;
			fillp.leftMargin = UiHelper.obtain().dipToPx(this, 10);
			if (1 == field.param) {
				fillChoices.setOrientation(LinearLayout.VERTICAL);
			} else {
				fillChoices.setOrientation(LinearLayout.HORIZONTAL);
			}
			for (int i = 0; i < items.size(); i++) {
				rb = new RadioButton(this);
				XItem oi = items.get(i);
				rb.setText(oi.Name);
				rb.setTag(oi.Value);
				rb.setTextColor(titleColor);
				rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				fillChoices.addView(rb, fillp);
				// In a RadioGroup, checking a later button unchecks the earlier one, so a matching
				// value overrides the default first option.
				if (i == 0 || (field.getValue() != null && field.getValue().equals(rb.getTag()))){
					rb.setChecked(true);
				}
			}
			v = fillChoices;
		} else {
			TableLayout tableLayout = new TableLayout(this);
			tableLayout.setOrientation(LinearLayout.VERTICAL);
			ArrayList<CompoundButton> linkedCbs = new ArrayList<CompoundButton>();
			tableLayout.setTag(linkedCbs);
			TableRow tr = null;
			int radios = 0;
			LinearLayout.LayoutParams tparam = new TableRow.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			tparam.weight = 1.0f;
			tparam.leftMargin = UiHelper.obtain().dipToPx(this, 10);
			for (int i = 0; i < items.size(); i++) {
				if (radios == 0) {
					tr = new TableRow(this);
					tableLayout.addView(tr, new TableLayout.LayoutParams(
							LayoutParams.FILL_PARENT,
							LayoutParams.WRAP_CONTENT));
				}
				radios++;
				if (radios == field.param)
					radios = 0;
				
				rb = new RadioButton(this);
				XItem oi = items.get(i);
				rb.setText(oi.Name);
				rb.setTag(oi.Value);
				rb.setTextColor(titleColor);
				rb.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
				tr.addView(rb, tparam);
				if (i == 0 || (field.getValue() != null && field.getValue().equals(rb.getTag()))){
					// Table rows are not a RadioGroup, so earlier buttons are unchecked by hand
					// before this one is checked.
					for (CompoundButton other : linkedCbs) {
						other.setChecked(false);
					}
					rb.setChecked(true);
				}
				linkedCbs.add(rb);
				// The listener is attached only after the initial checked state is set, so
				// building the table does not trigger it.
				rb.setOnCheckedChangeListener(radioCheckListener);
			}
			v = tableLayout;
		}
		return v;
	}


	/**
	 * These listener and poller objects are created along with the activity and hold a reference
	 * to it; locationTimeout is the runnable posted and removed on locationView.
	 */
	LocationListener locationListener = new FormLocationListener(this);
	Runnable locationTimeout = new LocationPoller(this);
	CompoundButton.OnCheckedChangeListener radioCheckListener = new RadioGroupListener(this);
}
