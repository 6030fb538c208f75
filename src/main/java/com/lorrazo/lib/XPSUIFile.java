/*
 * A UI resource file described by a props map. update downloads the file at url into the cache
 * path when lastdate differs from updatetime, and marks it wait-apply. useOffline marks an already
 * cached file the same way without downloading. apply then unpacks zip files into a folder named
 * by guid and installs the file according to guid (channel, template, skin), clearing wait-apply
 * on success. props must be set before calling update, apply or useOffline.
 */
package com.lorrazo.lib;

import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XZip;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 自定义界面资料文件
 */
public class XPSUIFile {

	/**
	 * 基本属性表
	 */
	HashMap<String, String> props;
	/** 频道（子节点）列表 **/
	HashMap<String, XPSChannel> sources;
	
	/**
	 * Set by apply once a pending file is found, even if applying it then fails; setProps clears
	 * it.
	 */
	boolean applied;

	public boolean isApplied() {
		return applied;
	}
	
	/** 更新属性表 */
	public void setProps(HashMap<String, String> props) {
		applied = false;
		this.props = props;
	}
	
	/** 添加或更新 属性表属性 */
	public void updateProps(HashMap<String, String> props) {
		// Merges into the existing map, replacing values for shared keys; unlike setProps it
		// leaves applied as it is.
		if (this.props == null) {
			this.props = props;
		} else {
			this.props.putAll(props);
		}
	}
	
	public HashMap<String, String> getProps() {
		return props;
	}

	/**
	 * 设置 频道（子节点）列表
	 */
	public void setSources(HashMap<String, XPSChannel> sources) {
		this.sources = sources;
	}

	/**
	 * 更新资料
	 */
	public int update(XConnection con) {
		// Downloads only when lastdate differs from updatetime, the stamp stored after the last
		// successful download; a missing lastdate returns 65537.
		String lastDate = props.get("lastdate");
		String updated = props.get("updatetime");
		
		do {
			if (lastDate == null) {
				XLog.getLog().error("ui-file no lastdate:" + props.toString());
				return 65537;
			} else if (updated != null && updated.equals(lastDate)) {
				break;
			}
			
			String url = props.get("url");
			// A url shorter than 5 characters is rejected with 65540.
			if (url == null || url.length() < 5) {
				XLog.getLog().error("ui-file no url:" + props.toString());
				return 65540;
			}
			
			StringBuilder path = new StringBuilder(256);
			path.append(XPSService.getInstance().getConfig().getCachePath());
			
			String filename = props.get("name");
			path.append(filename);
			// A name with no dot, or only a leading one, gets an extension. Example: url
			// ".../pack.ZIP" has its last dot 4 characters from the end, so ".zip" is appended. A
			// url whose last dot is far from the end gets ".xml".
			if (filename.indexOf('.') <= 0) {
				// need add ext
				int p = url.lastIndexOf('.');
				if (p > 0 && url.length() - p < 5) {
					// url contains file ext
					path.append(url.substring(p).toLowerCase(Locale.getDefault()));
				} else {
					// default: .xml
					path.append(".xml");
				}
			}
			
			// On failure the connection's result code is returned and props stay unchanged.
			if (con.downloadFile(url, path.toString()) == false) {
				return con.result;
			}
			// Records the downloaded stamp, the file name after the last separator, and the
			// pending flag, then persists the ui-file config.
			props.put("updatetime", lastDate);
			int p = path.lastIndexOf(File.separator);
			props.put("filename", path.substring(p+1));
			props.put("wait-apply", "1");
			XPSService.getInstance().getConfig().saveUIFiles();
		} while (false);

		return 0;
	}
	
	public int apply(XConnection con) {
		int ret = 0;

		do {
			// Without a pending file, apply returns 0 and does nothing.
			String wait = props.get("wait-apply");
			if (wait == null) {
				break;
			}
			applied = true;
			
			// A missing guid returns 0 but keeps wait-apply set.
			String guid = props.get("guid");
			if (guid == null) {
				break;
			}
			
			// unzip file 
			String file = XPSService.getInstance().getConfig().getCachePath() + props.get("filename");
			// Zip files are extracted into cachePath + guid; an images folder there gets a
			// .nomedia file so the Android media scanner skips it.
			if (file.endsWith(".zip")) {
				XZip.unzipFileTo(file, XPSService.getInstance().getConfig().getCachePath() + guid);
				String mediaPath = XPSService.getInstance().getConfig().getCachePath() + guid + "/images";
				File f = new File(mediaPath);
				if (f.exists() && f.isDirectory()) {
					File nomedia = new File(mediaPath + "/.nomedia");
					if (!nomedia.exists()) {
						try {
							nomedia.createNewFile();
						} catch (IOException e) {
						}
					}
				}
			}
			
			// Any other guid leaves ret at 0, so the pending flag is still cleared.
			if (guid.equals("channel")) {
				ret = applyChannel(file, con);
			} else if (guid.equals("template")) {
				ret = applyTemplate(file, con);
			} else if (guid.equals("skin")) {
				ret = applySkin(file, con);
			}
			// A non-zero result keeps wait-apply, so a later apply call tries again.
			if (ret == 0) {
				props.remove("wait-apply");
				XPSService.getInstance().getConfig().saveUIFiles();
			}
		} while (false);
		
		return ret;
	}
	
	/**
	 * Parses the file into channels and forms, saves them as children of a root channel, then
	 * downloads icons for top-level channels; returns 65537 if the file is missing, cannot be
	 * parsed, or has no channels.
	 */
	private int applyChannel(String xmlFile, XConnection con) {
		XLog.getLog().debug("Apply channel config...");
		
		int ret = 0;
		XPSChannel root = new XPSChannel(0);
		XStore store = XPSService.getInstance().getStore();
		XPSXmlParser parser = new XPSXmlParser();
		XDataArray<IXData> channels = new XDataArray<IXData>(16);
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(xmlFile);
		} catch (FileNotFoundException e) {
			XLog.getLog().error("applyChannelConfig error: ", e);
		}
		
		ArrayList<HashMap<String, String>> forms = new ArrayList<HashMap<String, String>>(4);
		if (in != null && parser.parseConfig(in, channels, forms) && channels.size() > 0) {
			int seq = 1;
			ArrayList<XPSChannel> children = new ArrayList<XPSChannel>(4);
			for (IXData i: channels) {
				XPSChannel channel = (XPSChannel)i;
				// Channels are renumbered from 1 in file order; forms continue the same counter.
				channel.setSeq(seq++);
				if (channel.needDownloadIcon()) {
					// Icons still to be fetched get this fixed value until the download after
					// saving replaces it.
					channel.setIcon(":...");
				}

				// A channel with the same guid in sources passes its pub date data on to the new
				// channel.
				if (sources != null && channel.guid != null) {
					XPSChannel c = sources.get(channel.guid);
					if (c != null) {
						channel.updatePubDate(c);
					}
				}
				// Banner entries are collected apart because channels is being iterated. With 5
				// channels the first banner gets seq 6, the next 7.
				if (channel.bannerLink != null && channel.bannerLink.length() > 0) {
					XPSChannel banner = new XPSChannel(-9999);
					banner.setParentId(19);
					banner.guid = channel.getGuid() + "_banner";
					banner.link = channel.bannerLink;
					banner.setSeq(channels.size() + 1 + children.size());
					children.add(banner);
				}
			}
			if (children.size() > 0) {
				channels.addAll(children);
				children.clear();
			}

			for (HashMap<String, String> map : forms) {
				XPSForm form = new XPSForm(null);
				form.setAttributes(map);
				form.setSeq(seq++);
				form.setParentId(20);
				channels.add(form);
			}

			XLog.getLog().debug("update config save channels... " + channels.size());
			// Data is only saved when updateChilds reports changed children.
			int n = root.updateChilds(channels);
			if (n > 0) {
				ret = store.saveData(root, 16);
			}
			if (ret == 0) {
				XLog.getLog().debug("Save channels OK.");
			}
		} else {
			ret = 65537;
		}
		
		if (ret == 0) {
			XLog.getLog().debug("download channel icons ...");
			// download icons
			StringBuilder sb = new StringBuilder(128);
			// Only channels with parent id 1 get icons; sb builds cache folder + cache name +
			// ".img" and is cleared after each try, and a failed download leaves the icon as it
			// was.
			for (IXData i : root.getChilds()) {
				XPSData channel = (XPSData)i;
				if (1 != channel.getParentId()) {
					continue;
				}
				
				if (channel.needDownloadIcon()) {
					sb.append(XDataUtil.getDataCacheFdr(channel));
					sb.append(XDataUtil.getDataCacheFileName(channel));
					sb.append(".img");
					
					if (con.downloadFile(channel.getIconUrl(), sb.toString())) {
						channel.setIcon(sb.toString());
						store.saveDataFields(channel, "icon");
					}
					sb.delete(0, sb.length());
				}
			}
			XLog.getLog().debug("Apply channel config OK.");
		}
		
		return ret;
	}
	
	/**
	 * Nothing is installed for templates; returning 0 lets apply clear the pending flag.
	 */
	private int applyTemplate(String path, XConnection con) {
		return 0;
	}
	
	/**
	 * For the "skin-startfile" name, the downloaded file, or its unpacked guid folder for a zip,
	 * becomes the start file. Otherwise cache/skin.xml is moved to cache/skin/skin.xml, replacing
	 * any existing one. Always returns 0.
	 */
	private int applySkin(String zipFile, XConnection con) {
		String name = props.get("name");
		if (name != null && name.equalsIgnoreCase("skin-startfile")) {
			File f = new File(zipFile);
			if (f.exists()) {
				String startFile = zipFile;
				if (zipFile.endsWith(".zip")) {
					startFile = XPSService.getInstance().getConfig().getCachePath() + props.get("guid");
				}
				XPSService.getInstance().getConfig().setStartFile(startFile);
			}
		} else {
			String skinXml = XPSService.getInstance().getConfig().getCachePath() + "skin.xml";
			File f = new File(skinXml);
			if (f.exists()) {
				StringBuilder sb = new StringBuilder(256);
				sb.append(XPSService.getInstance().getConfig().getCachePath())
					.append("skin").append(File.separatorChar).append("skin.xml");
				File dest = new File(sb.toString());
				if (dest.exists()) {
					dest.delete();
				}
				f.renameTo(dest);
			}
		}

		return 0;
	}
	
	/**
	 * Builds the same cache path as update. If that file is missing but it is a zip whose guid
	 * folder exists, the folder is used instead. On success it marks the file pending without
	 * calling saveUIFiles; returns false if nothing cached is found.
	 */
	public boolean useOffline() {
		boolean ret = false;
		do {
			String url = props.get("url");
			if (url == null || url.length() < 5) {
				XLog.getLog().error("ui-file no url:" + props.toString());
				break;
			}
			
			StringBuilder cacheFile = new StringBuilder(256);
			cacheFile.append(XPSService.getInstance().getConfig().getCachePath());
			
			String filename = props.get("name");
			cacheFile.append(filename);
			if (filename.indexOf('.') <= 0) {
				// need add ext
				int p = url.lastIndexOf('.');
				if (p > 0 && url.length() - p < 5) {
					// url contains file ext
					cacheFile.append(url.substring(p).toLowerCase(Locale.getDefault()));
				} else {
					// default: .xml
					cacheFile.append(".xml");
				}
			}
			String path = cacheFile.toString();
			if (new File(path).exists() == false) {
				if (path.endsWith(".zip")) {
					File f = new File(XPSService.getInstance().getConfig().getCachePath() + props.get("guid"));
					if (f.exists()) {
						String mediaPath = f.getAbsolutePath() + "/images";
						f = new File(mediaPath);
						if (f.exists() && f.isDirectory()) {
							File nomedia = new File(mediaPath + "/.nomedia");
							if (!nomedia.exists()) {
								try {
									nomedia.createNewFile();
								} catch (IOException e) {
								}
							}
						}
						// Drops ".zip", so "cache/skin.zip" becomes "cache/skin".
						path = path.substring(0, path.length() - 4);
					} else {
						break;
					}
				} else {
					break;
				}
			}
			
			ret = true;
			String lastDate = props.get("lastdate");
			props.put("updatetime", lastDate);
			// The index from cacheFile still fits path, because path differs from it only by a cut
			// at the end.
			int i = cacheFile.lastIndexOf(File.separator);
			props.put("filename", path.substring(i+1));
			props.put("wait-apply", "1");
		} while (false);
		
		return ret;
	}
}
