/*
 * Performs data updates for XPSData items: updateData picks a routine by the item's class, and
 * each routine creates an XConnection, downloads or posts, reads the result right after the
 * request, parses the reply and writes the results through the service's XStore. The live
 * connection and the channel's data source are kept in fields so that stop() can cancel them
 * mid-request. The stopped flag makes the channel and article loops return 65538. Every routine
 * returns 0 on success or a numeric code with text in errorMessage, while usedNetwork and
 * dataUpdated report side effects that callers read through the getters.
 */
package com.lorrazo.lib;

import android.graphics.Bitmap;

import com.lorrazo.info.XPSArticle;
import com.lorrazo.info.XPSBook;
import com.lorrazo.info.XPSBookcase;
import com.lorrazo.info.XPSChannel;
import com.lorrazo.info.XPSData;
import com.lorrazo.info.XPSForm;
import com.lorrazo.info.XPSFormField;
import com.lorrazo.info.XPSGroup;
import com.lorrazo.info.XPSMedia;
import com.lorrazo.xlib.data.IXData;
import com.lorrazo.xlib.data.XDataArray;
import com.lorrazo.xlib.dataservice.XConnection;
import com.lorrazo.xlib.dataservice.XDataUtil;
import com.lorrazo.xlib.dataservice.XStore;
import com.lorrazo.xlib.dataservice.XUrlCache;
import com.lorrazo.xlib.dataservice.XXmlParser;
import com.lorrazo.xlib.ui.XBitmapPool;
import com.lorrazo.xlib.ui.XUIUtil;
import com.lorrazo.xlib.util.XCoder;
import com.lorrazo.xlib.util.XDevice;
import com.lorrazo.xlib.util.XException;
import com.lorrazo.xlib.util.XHtmlParser;
import com.lorrazo.xlib.util.XLog;
import com.lorrazo.xlib.util.XZip;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class XPSDataProcessor {

    /**
     * Optional listener; updateChannel and searchBooks call its notifyFinish(item, 1) once new
     * children are in place, and a null value just skips that call.
     */
    private XPSDataThread dataThread = null;
    /**
     * Set by stop() and never cleared in this class, so after one stop every later sub channel
     * loop or article image loop ends early with 65538.
     */
    private boolean stopped = false;
    private String errorMessage;

    /**
     * The connection currently doing network work; routines assign it before a request and most
     * set it back to null afterwards, so stop() cancels only what is in flight.
     */
    private XConnection connection = null;
    /**
     * Becomes true whenever any connection reports isConnected(), including on failed requests;
     * updateData does not reset it, only stop() does.
     */
    private boolean usedNetwork = false;
    /**
     * Cleared at the start of each updateData; only updateConfig sets it, when UI files were
     * applied or stored channels changed.
     */
    private boolean dataUpdated = false;

    /**
     * Holds the channel's data source while it loads and stores, so stop() can halt it as well as
     * the connection.
     */
    private IXDataSource dataSource = null;

    public void setThread(XPSDataThread thread) {
        dataThread = thread;
    }

    /**
     * Cancels the live connection and data source but leaves both fields set; the routines null
     * them themselves as they unwind.
     */
    public void stop() {
        stopped = true;
        if (connection != null) {
            connection.cancel();
        }

        if (dataSource != null) {
            dataSource.stop();
        }

        usedNetwork = false;
    }

    /**
     * Reports whether any request since the last stop() reached the network; repeated updateData
     * calls accumulate into it.
     */
    public boolean hasUsedNetword() {
        return usedNetwork;
    }

    public boolean isDataUpdated() {
        return dataUpdated;
    }

    public String getMessage() {
        return errorMessage;
    }

    /**
     * Dispatch compares exact classes for groups, channels, articles and forms, so a subclass of
     * those falls to the error log, while bookcases match by isInstance. An unrecognized type
     * leaves err at 0, so onUpdateFinish(0) still runs for it.
     */
    public int updateData(XPSData dataItem) {
        dataUpdated = false;
        int err = 0;
        if (dataItem.getClass() == XPSGroup.class) {
            err = this.updateConfig((XPSGroup)dataItem);
        } else if (dataItem.getClass() == XPSChannel.class) {
            err = this.updateChannel((XPSChannel)dataItem);
        } else if (dataItem.getClass() == XPSArticle.class) {
            err = updateArticle((XPSArticle)dataItem);
        } else if (dataItem.getClass() == XPSForm.class) {
            // The post flag is cleared before posting, so the next update of the same form fetches
            // it rather than posting again, whether or not this post succeeds.
            if (((XPSForm)dataItem).toPost) {
                ((XPSForm)dataItem).toPost = false;
                err = postForm((XPSForm)dataItem);
            } else {
                err = updateForm((XPSForm)dataItem);
            }

        } else if (XPSBookcase.class.isInstance(dataItem)) {
            err = searchBooks((XPSBookcase)dataItem);
        } else {
            XLog.getLog().error("XPSDataThread update data type invaild: " + dataItem.getClass().getName());
        }  
        
        // Only success triggers the item's finish callback here; on an error the caller receives
        // the code and reads getMessage().
        if (err == 0) {
            dataItem.onUpdateFinish(0);
        }
        return err;
    }

    /**
     * Downloads the configuration XML, checks that it belongs to the current group, saves it,
     * picks up user tokens from the response headers, refreshes UI files and then merges the
     * listed channels into the stored channel list. Each stage runs only while err is still 0, so
     * the first failure skips everything after it.
     */
    private int updateConfig(XPSGroup group) {
        int err = 0;
        
        XConnection connection = new XConnection();
        this.connection = connection;
        XPSConfig config = XPSService.getInstance().getConfig();
        
        String url = config.getStrConfig("url-conf");
        XLog.getLog().debug("update config from: " + url);
        
        // Loads cached validators for the config URL under the "config:" key so doGet can use
        // them; they are written back only once a config is accepted.
        XUrlCache cache = new XUrlCache();
        cache.getCache(url, "config:");

        // An update flag of exactly 64 drops the cached timeout and etag before the request, so it
        // cannot rely on them and the whole document is fetched.
        if (group.getUpdateFlag() == 64) {
            cache.timeout = null;
            cache.etag = null;
        }
        
        config.resetAppId();
        byte[] xmlData = connection.doGet(url, cache);
        err = connection.result;
        
        // Checked before the error test, so a request that connected but then failed still counts
        // as network use.
        if (connection.isConnected()) {
            usedNetwork = true;
        }
        
        XDataArray<IXData> configs = null;
        // On a failed request nothing is parsed or merged and configs stays null, so only the
        // error code and message come back.
        if (err != 0) {
            errorMessage = connection.message;
            this.connection = null;
        } else {            
            
            XStore store = XPSService.getInstance().getStore();
            boolean hasUpdate = false;
            //--- parse config
            XLog.getLog().debug("update config store config...");
            // A null body with result 0 skips parsing and leaves configs null; the UI file stage
            // still runs from the stored config, but the channel merge does not.
            if (xmlData != null) {

                XLog.getLog().debug("xml lenght: " + xmlData.length);
            
                XPSXmlParser parser = new XPSXmlParser();
                HashMap<String, Object> props = new HashMap<String, Object>(16);
                
                configs = new XDataArray<IXData>(16);
                
                // Parsing must succeed and yield at least one entry; otherwise the body counts as
                // invalid.
                if (parser.parseConfig(new ByteArrayInputStream(xmlData), props, configs)  && configs.size() > 0) {
                    // The group is read before setConfigs overwrites it, so a reply for another
                    // group can be caught and only the group value put back, e.g. stored "a" with
                    // a reply naming "b" restores "a" and returns 65537.
                    String prevGroup = config.getGroup();
                    props.put("update-time", XDataUtil.getInstance().dateToString(new Date()));
                    config.setConfigs(props);
                    
                    if (!prevGroup.equalsIgnoreCase(config.getGroup())) { // group invalid
                        XLog.getLog().error("group error: " + config.getGroup());
                        config.setGroup(prevGroup);
                        err = 65537;
                        errorMessage = "Group mismatching.";
                        
                    } else {
                        // When an app upgrade is required the config is neither saved nor its
                        // cache stored, and 65541 is returned.
                        if (config.needUpgradeApp()) {
                            err = 65541;
                            
                        } else {
                            XPSStat.setUrl(config.getStrConfig("url-statistics"));
                            XPSStat.setSignKey(prevGroup);
                            XPSStat.setSignPass(config.getStrConfig("passcode"));
 
                            // Config and URL cache are saved only on this accepted path, so
                            // rejected replies leave the previous stored state.
                            config.save();   
                            cache.save("config:");
                            
                            // get user token
                            if (config.getUserToken() == null) {
                                // Tokens are taken from response headers only when no user token
                                // is stored yet; an existing token is never replaced here.
                                String token = null;
                                HashMap<String, String> headers = connection.getResponseHeaders();
                                if (headers != null) {
                                    token = headers.get("XPS-Usertoken");
                                }
                                
                                if (token != null && token.length() > 0) {
                                    
                                    XLog.getLog().debug("User Token: " + token);
                                    
                                    config.setUserToken(token);
                                    
                                    // XWtoken is stored even when the header is missing, and the
                                    // user name comes from its login_Account field. For
                                    // "a=1&login_Account=bob&x=2" the start moves 14 characters
                                    // past the key, giving "bob&x=2", and the first '&' at 3 cuts
                                    // it to "bob"; with no later '&' the whole rest is taken.
                                    token = headers.get("XWtoken");
                                    config.setXWtoken(token);
                                    if (token != null && token.length() > 0) {
                                        int startpos = token.indexOf("login_Account=");
                                        if (startpos >= 0) {
                                            startpos += 14;
                                            String userName = token.substring(startpos);
                                            int pos = userName.indexOf('&');
                                            if (pos > 0) {
                                                config.setUserName(userName.substring(0,pos));
                                            } else {
                                                config.setUserName(userName);
                                            }
                                        }
                                        
                                        
                                    }
                                    
                                } //if (token != null && token.length() > 0)

                            } // if (config.getUserToken() == null)

                        } // if (config.needUpgradeApp())
                        
                    } // if (!prevGroup.equalsIgnoreCase(config.getGroup()))
                    
                } else { // if parse xml complete
                    
                    // The rejected body is written to debug_conf.xml in the cache path for
                    // inspection; any failure while writing it is ignored.
                    err = 65537;
                    errorMessage = "Config xml invalid!";
                    XLog.getLog().error("Config xml invalid!");
                    
                    try {
                        StringBuilder sb = new StringBuilder(String.valueOf(config.getCachePath()));
                        sb.append("debug_conf.xml");
                        
                        FileOutputStream output = new FileOutputStream(sb.toString());
                        output.write(xmlData);
                        output.flush();
                        output.close();
                    }
                    catch (Throwable t) {
                    }
                }
            } //if (xmlData != null)
            
            
            
            // Builds a guid-to-channel map from the parsed entries, skipping entries without a
            // guid; each entry is cast to XPSChannel. A channel with a banner link also gets a
            // synthetic entry with data id -9999, parent 19 and its guid suffixed "_banner", e.g.
            // "news" yields "news_banner", so the banner is merged like any channel.
            HashMap<String, XPSChannel> newChannels = null;
            if (err == 0 && configs != null && configs.size() > 0) {
                
                newChannels = new HashMap<String, XPSChannel>(configs.size());
                for (IXData data : configs) {
                    if (data.getGuid() != null) {
                        XPSChannel channel = (XPSChannel)data;
                        newChannels.put(data.getGuid(), channel);

                        if (channel.bannerLink != null && channel.bannerLink.length() > 0) {
                            XPSChannel bannerChannel = new XPSChannel(-9999);
                            bannerChannel.setParentId(19);
                            bannerChannel.guid = data.getGuid() + "_banner";
                            bannerChannel.link = channel.bannerLink;
                            bannerChannel.pubDate = channel.pubDate;

                            newChannels.put(bannerChannel.getGuid(), bannerChannel);
                        }
                    }
                }
            }

            //--- update ui files
            if (err == 0 && config.getUIFiles() != null) {
                // UI files are handled in two passes: every file is first updated over the
                // connection, and only if all succeed is each one applied with the new channel map
                // as its sources. The first failure stops the pass and takes the connection's
                // message; any applied file marks an update and reloads the UI config.
                XPSUIFile uiFile = new XPSUIFile();
                for (HashMap<String,String> props : config.getUIFiles()) {
                    XLog.getLog().debug("uifile: " + props.toString());
                    uiFile.setProps(props);
                    err = uiFile.update(connection);
                    if (err != 0) {
                        errorMessage = connection.message;
                        break;
                    }
                }

                if (err == 0) {
                    uiFile.setSources(newChannels);

                    for (HashMap<String,String> props : config.getUIFiles()) {
                        uiFile.setProps(props);
                        err = uiFile.apply(connection);

                        if (err != 0) {
                            errorMessage = connection.message;
                            break;
                        } else if (uiFile.isApplied()) {
                            hasUpdate = true;
                        }

                    }
                }

                if (hasUpdate) {
                    XPSService.getInstance().getConfig().reloadUIConfig();
                }
                
                XLog.getLog().debug("update config OK.");
            }
            
            // Merges the new channel map into the children of the channel built with id 0, then
            // saves it with mode 16, only when it has children.
            if (err == 0 && newChannels != null && newChannels.size() > 0) {
                XPSChannel myGroup = new XPSChannel(0);

                if (myGroup.getChilds().size() > 0) {
                    
                    for (IXData data : myGroup.getChilds()) {
                        if (data.getGuid() != null) {
                            XPSChannel channel = (XPSChannel)data;
                            // A channel that is still listed has isSecret cleared on the new entry
                            // before updatePubDate compares the two; a nonzero result becomes that
                            // child's update flag.
                            XPSChannel newChannel = newChannels.get(data.getGuid());
                            if (newChannel != null) {
                                newChannel.isSecret = 0;
                                int flag = channel.updatePubDate(newChannel);
                                if (flag != 0) {

                                    data.setUpdateFlag(flag);
                                    hasUpdate = true;
                                }

                            } else {
                                // channel no longer in the config: mark it as removed
                                if (20 != channel.getParentId() 
                                        && !"setting".equals(data.getGuid())
                                        && 1 != channel.isSecret) {

                                    // Children under parent 20, the "setting" channel and ones
                                    // already marked 1 are left alone; the others lose pubDate and
                                    // banner link, keep their link only when contentType is 5, and
                                    // get update flag 3.
                                    channel.isSecret = 1;
                                    channel.pubDate = null;
                                    if (5 != channel.contentType) {
                                        channel.link = null;
                                    }
                                    channel.bannerLink = null;
                                    
                                    channel.setUpdateFlag(3);
                                    hasUpdate = true;
                                }

                            }
                        }
                    } //for channel
                    
                    store.saveData(myGroup, 16);
                } // if (myGroup.getChilds().size() > 0)
            } //if channels
            
            // dataUpdated only ever turns true here; a run with no changes leaves the false that
            // updateData set.
            if (hasUpdate) {
                dataUpdated = hasUpdate;
            }
            this.connection = null;
            
        } // config

        return err;
    }

    /**
     * Updates a channel through a working copy that is cloned back into the caller's object at the
     * end, first recursing into sub channels when flag bit 0x10 is set. Channels of uiType 8 are
     * downloaded as web pages, channels that cannot cache only get new timestamps, and the rest
     * load their children from their data source and store them.
     */
    private int updateChannel(XPSChannel channel) {

        int err = 0;

        XConnection connection = new XConnection();
        this.connection = connection;

        XPSChannel myChannel = new XPSChannel();

        myChannel.setDataId(channel.getDataId());
        myChannel.clone(channel);
        
        myChannel.setSearchKeyword(channel.getSearchKeyword());
        
        XDataArray<IXData> subChannels = myChannel.getChilds(1);
        if (subChannels != null && subChannels.size() > 0) {

            // Bit 0x40 on the parent is pushed down to each sub channel; e.g. a flag of 0x50 both
            // selects the sub channel pass and marks every sub channel with 0x40. The loop stops
            // at the first failed sub update, and a stop returns 65538 right away.
            if (16 == (myChannel.getUpdateFlag() & 0x10)) {
                for (IXData item : subChannels) {
                    XPSChannel subChannel = (XPSChannel)item;
                    if (64 == (myChannel.getUpdateFlag() & 0x40)) {
                        subChannel.setUpdateFlag(subChannel.getUpdateFlag() | 0x40);
                    }
                    if (subChannel.needUpdate()) {
                        err = updateChannel(subChannel);
                        if (err != 0) {
                            break;
                        }
                    }
                    if (stopped) {
                        this.connection = null;
                        return 65538;
                    }	

                }
                // after the sub channels the channel itself is updated
            }
        }

        // A failed sub channel ends the update without touching the parent channel's own data.
        if (err != 0) {
            this.connection = null;           
        } else if (8 == myChannel.uiType) {
            this.connection = null;
            err = downloadWebPage(channel);
            
        } else {
            // The banner channel is refreshed only for page 0 or 1 and inherits the caller's
            // update flag; its error, or a stop, returns before the channel itself loads.
            if (myChannel.getUpdatePage() < 2
                    && myChannel.bannerLink != null) {
                XPSChannel bannerChannel = myChannel.getBannerChannel();
                if (bannerChannel != null) {
                    XLog.getLog().debug("Update Channel banner ...");
                    bannerChannel.setUpdateFlag(channel.getUpdateFlag());
                    err = updateChannel(bannerChannel);
                    if (stopped) {
                        err = 65538;
                    }
                    
                    if (err != 0) {
                        this.connection = null;
                        return err;
                    }
                }
            }
            
            // Channels that cannot cache store only their data and update times, with pubDate
            // defaulting to now; the times are copied onto the caller's object too.
            if (!myChannel.canCache()) { // channel skin 
                if (myChannel.pubDate == null) {
                    myChannel.pubDate = new Date();
                }
                myChannel.dataTime = myChannel.pubDate;
                myChannel.updateTime = new Date();
                XPSService.getInstance().getStore().saveDataFields(myChannel, "datatime,updatetime");
                channel.dataTime = myChannel.dataTime;
                channel.updateTime = myChannel.updateTime;
                
                XLog.getLog().debug("update channel skin: " + myChannel.guid);
                this.connection = null;
                
            } else {
                // Errors raised as XException become the return code and message; datas stays null
                // then.
                List<IXData> datas = null;
                
                IXDataSource dataSource = null;
                try {
                    dataSource = channel.getDataSource();
                    this.dataSource = dataSource;
                    datas = dataSource.loadData(myChannel, connection);
                } catch (XException e) {
                    err = e.Code;
                    errorMessage = e.getMessage();
                }
                
                // Children are numbered from 1 on page 0 and from (page-1)*supportPages on later
                // pages, e.g. page 3 with 20 per page starts at 40; each gets this channel's id as
                // its parent.
                if ((err == 0) && (datas != null)) {
                    XLog.getLog().debug("update channel store...");
                    int seq = 1;
                    
                    if (myChannel.getUpdatePage() > 0) {
                        seq = (myChannel.getUpdatePage()-1)*myChannel.supportPages;
                    }
                    
                    for (IXData data : datas) {
                        XPSData dataItem = (XPSData)data;
                        dataItem.setSeq(seq++);
                        data.setParentId(myChannel.getDataId());
                        
                        if (dataItem.needDownloadIcon()) { // avoid save old icon
                            dataItem.setIcon(null);
                        }
                    }
                    
                    // The steps run in this order: merge children, let the source prepare, save
                    // with mode 16 and the counts, sort, let the source finish, then copy back and
                    // notify both the item and the thread.
                    myChannel.updateChilds(datas);
                    
                    dataSource.beforeStore(myChannel, connection);
                    XStore store = XPSService.getInstance().getStore();
                    store.saveData(myChannel, 16);
                    store.saveDataFields(myChannel, "childCount,unreadcount");
                    myChannel.sortChidls();
                    
                    dataSource.afterStore(myChannel, connection);
                    
                    channel.clone(myChannel);
                    channel.onUpdateFinish(1);
                    if (dataThread != null) {
                        dataThread.notifyFinish(channel, 1);
                    }
                    
                    this.dataSource = null;
                }

                // With err 0, icons are queued and times saved even when the source returned no
                // list. A failed load on a page above 0 steps the page back by one, e.g. 3 becomes
                // 2.
                if (err == 0) { 
                    XPSService.getInstance().getDataCacheThread().cacheDataIcons(myChannel.getChilds());
                    if (myChannel.pubDate == null) {
                        myChannel.pubDate = new Date();
                    }
                    myChannel.dataTime = myChannel.pubDate;
                    myChannel.updateTime = new Date();
                    XPSService.getInstance().getStore().saveDataFields(myChannel, "datatime,updatetime");
                    XLog.getLog().debug("update channel OK.");

                } else if (myChannel.getUpdatePage() > 0) {
                    myChannel.setUpdatePage(myChannel.getUpdatePage() - 1);
                }
                
                // Clears only bit 0x40, e.g. 0x50 becomes 0x10, and clones the copy back so the
                // caller sees the result on success and on failure.
                myChannel.setUpdateFlag(myChannel.getUpdateFlag() & (~0x40));
                channel.clone(myChannel);             
                this.connection = null;
            }
            
        }
        return err;
    }
    
    /**
     * Searches books by keyword: the query URL gets the keyword URL-encoded, or raw if encoding
     * throws, and the reply is downloaded to booksearch.xml in the cache path, replacing any
     * previous search. Parsed books are numbered from 1 with data id -9999 and the bookcase as
     * parent, then set as its search result. Parse errors are swallowed, so a downloaded but
     * unreadable reply still returns 0 with notification and icon caching done; only a failed
     * download returns the connection's code and message.
     */
    public int searchBooks(XPSBookcase channel) {
        
        StringBuilder sb = new StringBuilder(256);
        sb.append(XPSService.getInstance().getConfig().getCachePath());
        sb.append("booksearch.xml");
        
        StringBuilder sbUrl = new StringBuilder(256);
        sbUrl.append(XPSBookcase.shucang("http://www.shucang.org/s/search.php?query="));
        try {
            sbUrl.append(URLEncoder.encode(channel.getSearchKeyword(),"UTF-8"));
        } catch (Exception e) {
            sbUrl.append(channel.getSearchKeyword());
        }

        XConnection connection = new XConnection();
        this.connection = connection;
        connection.setTimeout(60*1000); // 60s
        connection.setUserAgent("Xtown XPS");
        int err = 0;
        
        if (connection.downloadFile(sbUrl.toString(), sb.toString())) {
            
            FileInputStream input = null;
            try {
                input = new FileInputStream(sb.toString());
                
                XPSOPDSParser parser = new XPSOPDSParser();
                
                List books = parser.parse(input);
                
                if (books != null) {
                    XPSBook book;
                    int i = 1;
                    for (Object data : books) {
                        book = (XPSBook)data;
                        book.setSeq(i++);
                        book.setDataId(-9999);
                        book.setParentId(channel.getDataId());
                    }
                }
                
                channel.setSearchResult(books);
            } catch (Exception e) {
            } finally {
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                        
                    }
                }
            }
            

            if (dataThread != null) {
                dataThread.notifyFinish(channel, 1);
            }
            XPSService.getInstance().getDataCacheThread().cacheDataIcons(channel.getChilds());

        } else {
            err = connection.result;
            errorMessage = connection.message;
        }
        
        this.connection = null;
        return err;        
    }
    
    /**
     * Localizes an article's content once: media icons are downloaded, every absolute image URL in
     * the description is replaced with a cached file path, the description is saved, and data flag
     * 2 then marks the article done so later calls return 0 at once.
     */
    public int updateArticle(XPSArticle article) {
        int err = 0;
        XLog.getLog().debug("Update Article: " + article.getParentId() + "/" + article.guid);
        
        if (article.getDataFlag(2)) {
            return err;
        }
        
        XConnection connection = new XConnection();
        this.connection = connection;
        
        // Media download results are not checked; the article continues either way.
        downloadMedias(connection, article);
        
        this.connection = null;
        // The description is read from the store when it is not yet loaded.
        String description = article.description;
        if (description == null) {
            XStore store = XPSService.getInstance().getStore();
            store.loadData(article, "description");
            description = article.description;
        }
        
        XHtmlParser htmlParser = new XHtmlParser();
        htmlParser.parseHtml(description);
        
        ArrayList<String> imageUrls = htmlParser.imageUrls;
        XStore store = XPSService.getInstance().getStore();
        
        if (imageUrls != null && imageUrls.size() > 0) {

            // images are downloaded only when the setting allows it, otherwise their urls are cleared
            int noimgSetting = XPSService.getInstance().getConfig().getDownloadImage();
            // The field doubles as a marker here: it was nulled above, so setting 0 always
            // downloads, setting 1 downloads only on WiFi, and otherwise the local connection is
            // dropped and every image URL is replaced with an empty string.
            if (0 == noimgSetting) {
                this.connection = connection;
            } else if (1 == noimgSetting && XDevice.getInstance().isWiFiAvailable()) {
                this.connection = connection;
            }
            if (this.connection == null) {
                connection = null;
            }

            StringBuilder fileName = new StringBuilder(128);
            StringBuilder content = new StringBuilder(description);
            String imgPath = null, imgHtmlOld, imgHtmlNew, imgUrl;
            int index;
            // Cache file slots start at 10 and advance for every URL, skipped ones included, so
            // each URL keeps the same file name across runs.
            int imgIndex = 10;
            int widthMax = 0;
            
            // With data flag 4, images are limited to the screen width.
            if (article.getDataFlag(4)) {
                widthMax = XDevice.getInstance().getScreenWidth();
            }
            
            for (String url : imageUrls) {
                
                int seqN = 0;
                
                if (stopped) {
                    err = 65538;
                    break;
                }
                
                if (url == null || url.length() <= 0 || url.indexOf(':') <= 0) {// skip in local
                } else {

                    if (connection == null) {
                        imgPath = "";

                    } else {
                        imgPath = null;
                        fileName.append(XDataUtil.getDataCacheFdr(article));
                        fileName.append(XDataUtil.getDataCacheFileName(article, imgIndex));
                        fileName.append(".img");

                        // The "&amp;" entities left in HTML attributes are undone before the
                        // download.
                        if (connection.downloadFile(url.replaceAll("&amp;", "&"), fileName.toString())) {
                            imgPath = XDataUtil.getRelativeCachePath(fileName.toString());
                        }

                        if (connection.isConnected()) {
                            usedNetwork = true;
                        }

                        // Width is read from the downloaded bitmap before resizing: wider than the
                        // screen rewrites the file at screen width, and wider than 310 also sets
                        // seqN to 310 for the tag rewrite; the bitmap is recycled afterwards.
                        if (imgPath != null && widthMax > 0) { //resize image
                            Bitmap bitmap = XBitmapPool.getInstance().loadBitmap(fileName.toString());
                            if (bitmap != null) {
                                if (bitmap.getWidth() > widthMax) {
                                    XUIUtil.getInstance().resizeImageTo(bitmap, widthMax, 0, fileName.toString());                           
                                }

                                if (bitmap.getWidth() > 310) {
                                    seqN = 310;
                                }

                                if (!bitmap.isRecycled()) {
                                    bitmap.recycle();
                                }
                            }

                        }
                    }


                    if (null != imgPath) {

                        if (seqN <= 0) {
                            while((index = content.indexOf(url)) >= 0) {
                                content.replace(index, index+url.length(), imgPath);
                            }
                        } else {
                            imgHtmlOld = "<img[^<]*" + Pattern.quote(url) + "[^>]*>";
                            
                            imgHtmlNew = "<img src='"+imgPath+"' width=" + seqN + " />";
                            imgUrl = content.toString();

                            content.delete(0, content.length());
                            content.append(imgUrl.replaceAll(imgHtmlOld, Matcher.quoteReplacement(imgHtmlNew)));
                        }

                    }
                    
                    // Reset for the next image's file name.
                    fileName.delete(0, fileName.length());
                }

                imgIndex++;
            }

            // The description is saved whenever images were found, even if a stop broke the loop
            // part way; the done flag is set only on success, so a stopped article is processed
            // again.
            this.connection = null;
            
            article.description = content.toString();
            store.saveDataFields(article, "description");

        }
        
        if (err == 0) {
            article.setDataFlag(2, true);
            store.saveDataFields(article, "dataflags");
        }

        return err;
    }
    
    
    /**
     * Fetches a form definition: a secret form needs a stored user name (65539) and a link of at
     * least 5 characters (65540), then the link is downloaded to the form's .xml cache file and
     * the children are loaded. On success the background image is fetched without checking the
     * result and the form is saved with mode 2; bit 0x40 is cleared either way.
     */
    private int updateForm(XPSForm form) {
        XLog.getLog().debug("Update Form: " + form.title);
        int err = 0;
        if (1 == form.isSecret) {
            String userName = XPSService.getInstance().getConfig().getUserName();
            if (userName == null || userName.length() <= 0) {
                return 65539;
            }
        }

        if (form.link == null || form.link.length() < 5) {
            XLog.getLog().error("Invaild url: " + form.link);
            return 65540;
        }
        
        XConnection connection = new XConnection();
        this.connection = connection;
        StringBuilder sb = new StringBuilder(128).append(XDataUtil.getDataCacheFdr(form)).append(
                XDataUtil.getDataCacheFileName(form)).append(".xml");

        connection.downloadFile(form.link, sb.toString());
        err = connection.result;
        if (connection.isConnected()) {
            usedNetwork = true;
        }
        
        this.connection = null;

        if (err == 0) {
            form.loadChilds();
            if (form.backgroundUrl != null) {
                connection.downloadFile(form.backgroundUrl, form.background);
            }
            
            if (form.pubDate == null) {
                form.pubDate = new Date();
            }
            form.dataTime = form.pubDate;
            XPSService.getInstance().getStore().saveData(form, 2);            
        } else {
            errorMessage = connection.message;
        }
        
        form.setUpdateFlag(form.getUpdateFlag() & (~0x40));
        
        return err;
    }
    
    /**
     * Serializes the form fields as XML and posts them, then handles any user token headers and
     * the reply according to rdataType.
     */
    public int postForm(XPSForm form) {
        int err = 0;
        XLog.getLog().debug("Post Form: " + form.action);
        
        form.saveRemember();
        
        ByteArrayOutputStream output = new ByteArrayOutputStream(4096);

        byte[] content;
        try {
            // The body is <xps><post> followed by one element per named field, e.g. field "q" with
            // value v becomes <q>v</q> with v passed through encodeXml; fields with no name are
            // skipped.
            output.write("<?xml version=\"1.0\" encoding=\"utf-8\" ?><xps><post>".getBytes("UTF-8"));

            List fields = form.getChilds();

            if (fields != null && fields.size() > 0) {

                StringBuilder field = new StringBuilder(256);
                String value, attachId;

                String encodeValue;
                
                for (IXData item : (List<IXData>) fields) {
                    XPSFormField f = (XPSFormField)item;
                    
                    if (f.name == null || f.name.length() <= 0) {
                        continue;
                    }

                    field.append('<');
                    field.append(f.name);

                    // Encoded fields carry encode and name attributes and their value as is; a
                    // value over 1024 characters is written straight to the output instead of
                    // through the builder. A null encoded value gives an empty element.
                    if (f.isEncode()) {

                        encodeValue = f.getEncodeValue();

                        if (encodeValue == null) {
                            field.append('>');

                        } else {
                            field.append(" encode=\"");
                            field.append(f.getEncodeType());
                            field.append("\" name=\"");
                            field.append(f.getEncodeName());
                            field.append("\">");
                            
                            value = f.getEncodeValue();

                            if (value != null) {
                                if (value.length() > 1024) {
                                    output.write(field.toString().getBytes("UTF-8"));
                                    attachId = value;

                                    output.write(attachId.getBytes("UTF-8"));

                                    field.delete(0, field.length());
                                } else {
                                    attachId = value;

                                    field.append(attachId);
                                }
                                
                            }
                        }

                    } else {
                        field.append('>');
                        value = f.getValue();
                        if (value != null && value.length() > 0) {
                            field.append(XCoder.getInstance().encodeXml(value));
                        }
                    }

                    field.append("</");
                    field.append(f.name);
                    field.append('>');
                    output.write(field.toString().getBytes("UTF-8"));
                    field.delete(0, field.length());
                }
            }     // if

            output.write("</post></xps>".getBytes("UTF-8"));
            output.flush();
            output.close();
            
            content = output.toByteArray();
        } catch (Throwable t) {
            XLog.getLog().error("XPSDataThread.postForm", t);
            errorMessage = t.toString();
            return 65544;
        }

        // When the log is debuggable, the body is also written to postform.xml in the cache path.
        if (XLog.getLog().isDebuggable()) {
            try {
                StringBuilder sb = new StringBuilder(String.valueOf(XPSService.getInstance().getConfig().getCachePath()));
                sb.append("postform.xml");
                
                FileOutputStream fos = new FileOutputStream(sb.toString());
                fos.write(content);
                fos.flush();
                fos.close();
                fos = null;
            } catch (Exception e) {
                XLog.getLog().error("XPSDataProcessor post form debug file error: ", e);
            }
        }
                
        XConnection connection = new XConnection();
        this.connection = connection;
        
        String url = form.url;
        if (url == null || url.length() <= 0) {
            url = XPSService.getInstance().getConfig().getStrConfig("url-post");			
        } else if (form.commentUrl != null && form.commentUrl.length() > 0) {
            try {
                if (url.indexOf('?') > 0) {
                    url += "&link=" + URLEncoder.encode(form.commentUrl, "UTF-8");
                } else {
                    url += "?link=" + URLEncoder.encode(form.commentUrl, "UTF-8");
                }
            } catch (Exception e) {
                XLog.getLog().error("get form url error:" + e);
            }
        }

        byte[] result = connection.doPost(url, form.action, content);
        this.connection = null;
        
        err = connection.result;
        if (connection.isConnected()) {
            usedNetwork = true;
        }
        
        // Unlike updateConfig, a token in the reply replaces the stored one, and the XWtoken
        // header is stored alongside it without parsing a user name.
        if (err == 0) {
            HashMap<String, String> headers = connection.getResponseHeaders();
            String token = null;
            if (headers != null) {
                token = headers.get("XPS-Usertoken");
            }

            if (token != null && token.length() > 0) {

                XLog.getLog().debug("User Token: " + token);

                XPSService.getInstance().getConfig().setUserToken(token);
                token = headers.get("XWtoken");
                XPSService.getInstance().getConfig().setXWtoken(token);					

            } //if (token != null && token.length() > 0)

            // Type 2 parses the "item" elements of the reply as articles into the bound channel,
            // numbered from 1, saved with mode 16 and with their icons queued; an unparseable
            // reply returns 65537. Without a bound channel the reply is ignored.
            if (2 == form.rdataType) {
                if (form.bindTo != null) {
                    XPSChannel channel = form.bindTo;
                    XXmlParser parser = new XXmlParser();
                    XXmlParser.XDataHandler handler = new XXmlParser.XDataHandler(1, "item", XPSArticle.class);

                    if (parser.parseDatas(new ByteArrayInputStream(result), handler)) {
                        List<IXData> articles = handler.getDatas();

                        XLog.getLog().debug("Save form result...");
                        int seq = 1;
                        for (IXData data : articles) {
                            XPSData dataItem = (XPSData)data;
                            dataItem.setSeq(seq++);
                            data.setParentId(channel.getDataId());
                            
                            if (dataItem.needDownloadIcon()) { //avoid save old icon
                                dataItem.setIcon(null);
                            }
                        }

                        channel.updateChilds(articles);

                        XPSService.getInstance().getStore().saveData(channel, 16);
                        channel.onUpdateFinish(1);
                        XPSService.getInstance().getDataCacheThread().cacheDataIcons(channel.getChilds());
                    } else {
                        err = 65537;
                        errorMessage = "Form result xml invaild!";
                    }
                    
                } //if (form.bindTo != null)
                
            } else if (7 == form.rdataType) {

                // Type 7 saves the reply as the form's .htm cache file and records its path in
                // formResult, also when writing fails.
                StringBuilder sb = new StringBuilder(128);
                sb.append(XDataUtil.getDataCacheFdr(form));
                sb.append(XDataUtil.getDataCacheFileName(form));
                sb.append(".htm");

                FileOutputStream fileOutput = null;
                try {
                    fileOutput = new FileOutputStream(sb.toString());
                    fileOutput.write(result);
                    fileOutput.flush();
                    fileOutput.close();
                } catch (Exception e) {
                    XLog.getLog().error("Post form save html error:", e);
                } finally {
                    if (fileOutput != null) {
                        try {
                            fileOutput.close();
                        } catch (IOException e) {
                        }
                    }
                }

                form.formResult = sb.toString();

            }
        } else {
            errorMessage = connection.message;
        }

        return err;
    }	

    /**
     * Downloads a channel's web page into a folder named after its cache file: a .zip link is
     * saved as index.zip and unpacked there, and anything else is saved as index.htm, its images
     * fetched and the page rewritten to point at them. Secret channels need a user name and links
     * need at least 5 characters, as for forms.
     */
    private int downloadWebPage(XPSChannel channel) {
        XLog.getLog().debug("downloadWebPage: " + channel.title);
        int err = 0;

        if (1 == channel.isSecret) {
            String userName = XPSService.getInstance().getConfig().getUserName();
            if (userName == null || userName.length() <= 0) {
                return 65539;
            }
        }
        
        if (channel.link == null || channel.link.length() < 5) {
            XLog.getLog().error("Invaild url: " + channel.link);
            return 65540;
        }
        
        StringBuilder fileName = new StringBuilder(128);
        fileName.append(XDataUtil.getDataCacheFdr(channel));
        fileName.append(XDataUtil.getDataCacheFileName(channel));
        
        File dir = new File(fileName.toString());
        if (!dir.exists()) {
            // mkdir creates only the last folder level, so the cache folder itself must already
            // exist.
            dir.mkdir();
        }
        fileName.append(File.separatorChar);
        
        String link = channel.link;
        // The length check above keeps the last-four-character substring in range.
        boolean isZip = ".zip".equalsIgnoreCase(link.substring(link.length()-4));
        XConnection connection = new XConnection();
        this.connection = connection;
        
        StringBuilder sb;
        sb = new StringBuilder(128).append(fileName).append(isZip?"index.zip":"index.htm");
        connection.downloadFile(channel.link, sb.toString());
        err = connection.result;
        if (connection.isConnected()) {
            usedNetwork = true;
        }
        if (err == 0) {
            if (isZip) {
                XZip.unzipFileTo(sb.toString(), dir.getAbsolutePath());
            } else {
                StringBuilder content = new StringBuilder(4096);
                FileReader input = null;
                
                try {
                    // FileReader decodes with the platform default charset, while the rewrite
                    // below writes UTF-8.
                    input = new FileReader(sb.toString());
                    char[] buf = new char[1024];
                    int n;
                    
                    while ((n = input.read(buf)) > 0) {
                        content.append(buf, 0, n);
                    }
                    
                    input.close();
                    
                } catch (Exception e) {
                    
                } finally {
                    if (input != null) {
                        try {
                            input.close();
                        }
                        catch (IOException e) {
                            
                        }
                    }
                }
                
                // Images land next to the page as numbered .img files.
                String html = replaceImageUrls(content.toString(), connection, fileName.toString(), channel.link);
                
                
                FileOutputStream output = null;
                try {
                    output = new FileOutputStream(sb.toString());
                    output.write(html.getBytes("UTF-8"));
                } catch (Exception e) {
                    
                } finally {
                    if (output != null) {
                        try {
                            output.close();
                        } catch (IOException e) {
                            
                        }
                    }
                }
            }
            
            // pubDate defaults to now and becomes the data time, and the channel is saved with
            // mode 2.
            if (channel.pubDate == null) {
                channel.pubDate = new Date();
            }
            channel.dataTime = channel.pubDate;
            XPSService.getInstance().getStore().saveData(channel, 2);            
        } else {
            errorMessage = connection.message;
        }
        this.connection = null;
        
        return err;
    }
    
    private String replaceImageUrls(String html, XConnection connection, String imagBaseName, String baseUrl) {
        String finalHtml = html;
        XHtmlParser htmlParser = new XHtmlParser();
        htmlParser.parseHtml(html);
        
        ArrayList<String> imageUrls = htmlParser.imageUrls;
        if (imageUrls != null && imageUrls.size() > 0) {
            
            String imgPath = null;
            URI baseURI = null;
            if (baseUrl != null) {
                baseURI = URI.create(baseUrl);
            }
            
            StringBuilder finalUrl = new StringBuilder(128);
            StringBuilder content = new StringBuilder(html);
            int index;
            int imgIndex = 0;
            for (String url : imageUrls) {
                if (url == null || url.length() <= 0) {
                    
                } else {
                    String imgUrl = url;
                    String downloadUrl = null;
                    
                    if (imgUrl.indexOf(':') < 0) { // relative url
                        if (baseURI != null) {
                            try {
                                URI imgUri = baseURI.resolve(imgUrl);
                                if (imgUri != null) {
                                    downloadUrl = imgUri.toString();
                                }
                            } catch (IllegalArgumentException e) {
                                downloadUrl = null;
                            }
                        }
                    } else {
                        downloadUrl = imgUrl;
                    }
                    
                    if (downloadUrl != null) {
                        
                        if (connection != null) {
                            imgPath = "" + imgIndex + ".img";
                            if (!connection.downloadFile(downloadUrl.replaceAll("&amp;", "&"), imagBaseName+imgPath)) {
                                imgPath = null;
                            }
                            if (connection.isConnected()) {
                                usedNetwork = true;
                            }
                        } else {
                            imgPath = "";
                        }
                        
                        if (imgPath != null) {
                            while((index = content.indexOf(imgUrl)) > 0) {
                                content.replace(index, index+imgUrl.length(), imgPath);
                            }
                        }
                        
                        finalUrl.delete(0, finalUrl.length());
                    }
                    imgIndex++;
                }
            }
            
            finalHtml = content.toString();
        }
        
        return finalHtml;
    }
    
    /**
     * Downloads the icons of an article's medias into the article's cache folder and saves
     * mediaprops when at least one downloaded; returns true when there are no medias or some
     * download succeeded. Other item types return true at once.
     */
    private boolean downloadMedias(XConnection connection, XPSData dataItem) {
        boolean ok = true;
        if (dataItem == null) {
            return ok;
        }
        
        if (!(dataItem instanceof XPSArticle)) {
            return ok;
        }
        
        XStore store = XPSService.getInstance().getStore();

        store.loadData(dataItem, "mediaprops");
        
        List medias = dataItem.getMedias(3);
        if (medias != null && medias.size() > 0) {
            int finished = 0;
            // File slots start at 150 and advance for each media, skipped ones included.
            int index = 150;
            String iconPath;
            StringBuilder fileName = new StringBuilder(128);
            XLog.getLog().debug("Cache data content medias: " + dataItem.guid);
            for (XPSMedia media : (List<XPSMedia>) medias) {
                if (media.needDownloadIcon(true)) {
                    iconPath = media.getIcon();
                    
                    // An icon path with ":..." after its start has its last four characters cut,
                    // e.g. "/c/a.img:..." becomes "/c/a.img"; an existing file there is reused
                    // without a download, and otherwise that path becomes the download target.
                    if (iconPath != null && iconPath.indexOf(":...") > 0) {
                        iconPath = iconPath.substring(0, iconPath.length() - 4);
                        if ((new File(iconPath)).exists()) {
                            media.setIcon(iconPath);
                            ++index;
                            continue;
                        }
                    } else {
                        fileName.append(XDataUtil.getDataCacheFdr(dataItem));
                        fileName.append(XDataUtil.getDataCacheFileName(dataItem, index));
                        fileName.append(".img");
                        iconPath = fileName.toString();
                        fileName.delete(0, fileName.length());
                    }
                    
                    if (connection.downloadFile(media.getIconUrl(), iconPath)) {
                        ++finished;
                        media.setIcon(iconPath);
                    }
                }
                ++index;
            } // for
            
            // Reused icons do not count, so if every icon was reused the media list is not saved
            // and false is returned.
            if (finished > 0) {
                dataItem.setMedias(3, medias);
                store.saveDataFields(dataItem, "mediaprops");
                
            }
            
            ok = finished > 0;
        }
   
        return ok;
    }
}
