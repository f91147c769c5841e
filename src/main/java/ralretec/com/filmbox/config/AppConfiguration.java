/*
 * Holds the app's configuration as one process-wide instance reached through SharedInstance and
 * filled from a per-country XML document. ParseAppConfigForCounty fetches that XML.
 * ParseAppConfigXml reads flags, referrer and packages at once, then parses the menu, slider and
 * main content lists on a background AsyncTask that fetches further JSON. On success the
 * registered listener is told; on any failure a dialog ends the process. Channels must be stored
 * with SetChannels before parsing, because menu entries with source channels are filled from them.
 */
package ralretec.com.filmbox.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;

import ralretec.com.filmbox.R;
import ralretec.com.filmbox.config.Common.ContentType;
import ralretec.com.filmbox.objects.Channel;
import ralretec.com.filmbox.objects.Movie;
import ralretec.com.filmbox.objects.Package;
import ralretec.com.filmbox.objects.User;
import ralretec.com.filmbox.utility.AsyncRequest;
import ralretec.com.filmbox.utility.RequestUtility;
import ralretec.com.filmbox.utility.XMLUtility;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class AppConfiguration
{
    /**
     * Called on the main thread once the background menu, slider and content parsing succeeds;
     * SetListener must be called before that point.
     */
    public interface AppConfigListener
    {
      void AppConfigParsingFinished();
    }

    public ArrayList<String> watching_list;
    public ArrayList<String> fav_list;
    public ArrayList<ArrayList<Movie>> MainContentListResult;
    /**
     * These flags become 1 or true when the matching XML element has enable="1", and keep their
     * defaults when the element is absent.
     */
    public int secondsidemenu=0;
    public int userregister=0;
    public Boolean UseTicket=false;
    /**
     * Taken from userregister's packageTariffId attribute; 0 when the attribute is missing or not
     * a number.
     */
    public int packagetariffId;

    /**
     * Private, so the only instance comes from SharedInstance.
     */
    private AppConfiguration()
    {

    }

    /**
     * Collects selectable tabs: a top entry with SubElements contributes only its children, any
     * other entry contributes itself. An entry is kept when config is null or its name differs
     * from config's name, ignoring case, and its type value shifted right by two is 0, so only
     * values 0 to 3 pass; value 5 gives 1 and is dropped, and negative values never give 0.
     */
    public ArrayList<MenuElement> GetMenuTabsForConfigItem(ConfigItem config)
    {
        ArrayList<MenuElement> menulist=menu.menuElements;
        ArrayList<MenuElement> retList= new ArrayList<MenuElement>() ;
        for (MenuElement el : menulist)
        {
            if (el.SubElements!=null)
            {
                for (MenuElement subel :el.SubElements )
                {
                    if ((config==null || !subel.name.equalsIgnoreCase(config.name)) && (subel.type.getValue()>>2)==0)
                        retList.add(subel);
                }
            }
            else
            {
                if ((config==null || !el.name.equalsIgnoreCase(config.name)) && (el.type.getValue()>>2)==0 )
                  retList.add(el);
            }
        }
        return  retList;
    }

    private static AppConfiguration sharedManager;
    public String country;
    public CMenu menu;
    public ArrayList<ImageElement> sliderElements;
    public ArrayList<Channel> channels;
    public User user;
    public int subtitle_status=0;
    public ArrayList<ContentListItem> contentLists;
    public ArrayList<Package> packages;
    private AppConfigListener listener;
    public String publisher_id;
    public String token;
    public String download;
    public String appReferrer;
    public String referrer;
    public String vouchercode;

    /**
     * Created on the first call; every later call returns that same object, so state set while
     * parsing is seen by all screens.
     */
    public static AppConfiguration SharedInstance()
    {
        if (sharedManager==null)
            sharedManager= new AppConfiguration();

        return sharedManager;
    }
    public void SetListener(AppConfigListener listener)
    {
              this.listener= listener;
    }
    /**
     * Case-insensitive and first match wins; returns null when nothing matches, and packages must
     * already be parsed.
     */
    public Package GetPackageByName(String name)
    {
         for (Package pck : packages)
         {
            if (pck.name.equalsIgnoreCase(name))
              return pck;
         }
         return null;
    }
    /**
     * Same lookup as GetPackageByName but compares the package id, ignoring case.
     */
    public Package GetPackageById(String id)
    {
        for (Package pck : packages)
        {
            if (pck.id.equalsIgnoreCase(id))
                return pck;
        }
        return null;
    }

    /**
     * Rebuilds packages from every direct child of the packages element; when the element is
     * missing the earlier list, null at first, stays.
     */
    void ParsePackages(Node packageNode)
    {
        if (packageNode!=null)
        {
            packages= new ArrayList<Package>();
            Node child= XMLUtility.GetFirstChild(packageNode);
            while (child!=null)
            {
                Package pck= new Package((Element)child);

                packages.add(pck);
                child= XMLUtility.GetNextSibling(child);
            }
        }
    }
    /**
     * Shows a non-cancellable error dialog whose only button ends the process with System.exit(0).
     */
    void FailedAppConfig(final Context context)
    {
        AlertDialog builder =new AlertDialog.Builder(context).setMessage(context.getResources().getString(R.string.service_error)).setNeutralButton(context.getResources().getString(R.string.ok),
                 new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                System.exit(0);
                            }
                        }).setCancelable(false).show();

    }

    /**
     * The country code fills the %s of the config file name; the XML request runs asynchronously
     * and reports through Success or Failed.
     */
    public void ParseAppConfigForCounty(String selectedcountry,final Context context)
    {
        String str= String.format("http://config.example/mobilev2/android/AppConfig_%s.xml",selectedcountry);
        AsyncRequest req= new AsyncRequest(str,AsyncRequest.RequestType.Xml)
        {
            public void Failed(Exception stEx)
            {
                super.Failed(stEx);
               FailedAppConfig(context);

            }
            @Override
            public void Success(Object obj) {
                super.Success(obj);
                // A null document, or one without an app element, counts as failure, so
                // ParseAppConfigXml can assume app exists.
                if (obj!=null && ((Document)obj).getDocumentElement().getElementsByTagName("app").item(0)!=null)
                    ParseAppConfigXml((Document)obj, context);
                else
                    FailedAppConfig(context);

            }
        };
         // From Honeycomb on, execute() runs tasks one at a time on a serial executor; the thread
         // pool lets this task run alongside others.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
               req.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
         else
               req.execute();


    }
    /**
     * Reads the simple settings on the calling thread, then hands the menu, slider and content
     * parsing, which make network requests, to a background task.
     */
    void ParseAppConfigXml(final Document doc,final Context context)
    {
         final Element root=(Element)doc.getDocumentElement();
         Element app= (Element)root.getElementsByTagName("app").item(0);
         // DOM getAttribute returns an empty string for a missing attribute, so these fields are
         // never null after this.
         this.publisher_id= app.getAttribute("publisher_id");
         this.token= app.getAttribute("token");
         this.appReferrer=app.getAttribute("referrer");


        Element subtitle=(Element)root.getElementsByTagName("subtitle").item(0);
        if (subtitle!=null)
         {
                subtitle_status=subtitle.getAttribute("enable").equalsIgnoreCase("1") ? 1 :0;
         }
        Element secondmenu=(Element)root.getElementsByTagName("secondsidemenu").item(0);
         if (secondmenu!=null)
        {
            secondsidemenu=secondmenu.getAttribute("enable").equalsIgnoreCase("1") ? 1 :0;
        }
         secondsidemenu=1;
        Element useticket=(Element)root.getElementsByTagName("useticket").item(0);
        if (useticket!=null)
        {
            UseTicket=useticket.getAttribute("enable").equalsIgnoreCase("1") ? true:false ;
        }

        Element downloadable=(Element)root.getElementsByTagName("download").item(0);
        if (downloadable!=null)
        {
            download=downloadable.getAttribute("disable");
        }

        Element userregisterx=(Element)root.getElementsByTagName("userregister").item(0);
        if (userregisterx!=null)
        {
            userregister=userregisterx.getAttribute("enable").equalsIgnoreCase("1") ? 1 :0;
            if (userregister==1)
            {
                // A non-empty device attribute limits registration to manufacturers it contains as
                // a substring: device "acme,zeta" with manufacturer "Zeta" finds "zeta" and keeps
                // 1, while "Other" gives 0.
                if (userregisterx.getAttribute("device")!=null && !userregisterx.getAttribute("device").equalsIgnoreCase(""))
                    userregister= (userregisterx.getAttribute("device").toLowerCase().indexOf(android.os.Build.MANUFACTURER.toLowerCase())> -1) ? 1:0;
            }

             try
             {
                   // parseInt throws on an empty or non-numeric value, and the catch turns any
                   // such failure into 0.
                   packagetariffId=Integer.parseInt(userregisterx.getAttribute("packageTariffId"));
             }
            catch (Exception ex)
             {
                  packagetariffId=0;
             }

            vouchercode=userregisterx.getAttribute("vouchercode");

        }
        Element referr=(Element)root.getElementsByTagName("referrer").item(0);
        if (referr!=null)
            referrer=referr.getAttribute("value");

        Element packages=(Element)root.getElementsByTagName("packages").item(0);
        // Packages are parsed on this thread, so they exist before the background task starts.
        ParsePackages(packages);
        final Element menu= (Element)root.getElementsByTagName("menu").item(0);
        final Element slider= (Element)root.getElementsByTagName("slider").item(0);
        final Element contentList= (Element)root.getElementsByTagName("main").item(0);

        // ParseMenu runs first and may read channels; any exception skips the remaining steps and
        // is returned as the task result.
        AsyncTask parsing= new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] objects)
            {
                Exception ex=null;
                try
                {
                  ParseMenu(menu);
                  ParseSlider(slider);
                  ParseContentList(contentList);
                }
                catch (Exception exx)
                  {
                      ex=exx;
                      System.out.println(ex.getMessage());
                  }
                // A null result means every step succeeded.
                return ex;
            }

            @Override
            protected void onPostExecute(Object ex )
            {
                super.onPostExecute(ex);
                if (ex==null)
                {
                   listener.AppConfigParsingFinished();

                }
                else
                    FailedAppConfig(context);
            }
        };
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            parsing.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            parsing.execute();


    }

    /**
     * Replaces any existing SubElements with one entry per channel, in channels order: named by
     * displayName, valued by the channel name and pointing back to the parent's name.
     */
    void AddChannelsToMenuElement(MenuElement menuElement)
    {

            menuElement.SubElements=new ArrayList<MenuElement>();
            for (int i = 0; i < channels.size(); i++)
               {
                     MenuElement ch = new MenuElement();
                     Channel channel = channels.get(i);
                     ch.name = channel.displayName;
                     ch.type = ContentType.ContentTypeChannel;
                     ch.value = channel.name;
                     ch.parent=menuElement.name;

                     menuElement.SubElements.add(ch);
               }

    }

    /**
     * Builds channels from every channel element anywhere in the document; a null document leaves
     * the earlier list untouched.
     */
    public void SetChannels(Document doc)
    {
        System.out.println("SetChannels");
        if (doc!=null)
        {
             NodeList channels = doc.getDocumentElement().getElementsByTagName("channel");

             this.channels = new ArrayList<Channel>();
             for (int i = 0; i < channels.getLength(); i++)
             {
                 Element channel=  (Element)channels.item(i);
                 Channel ch = new Channel(channel);
                 this.channels.add(ch);
             }

        }
    }

    /**
     * Starts a fresh menu and parses the menu's first child and its siblings as top-level entries.
     */
    void ParseMenu(Element menu) throws Exception
    {
       if (menu!=null)
       {
           this.menu= new CMenu();
           this.menu.menuElements= new ArrayList<MenuElement>();
           Element menuElement= XMLUtility.GetFirstChild(menu);
           ParseMenuElements(menuElement,null);
        }

    }
    /**
     * Walks node and its siblings; each becomes a MenuElement under parent, or at top level when
     * parent is null. Children are parsed recursively only when the first child is named el.
     */
    void ParseMenuElements(Element node,MenuElement parent) throws Exception
    {
           Element lnode=node;
           while (lnode!=null)
           {
               MenuElement sel = new MenuElement(lnode);
               if (parent != null)
               {
                   sel.parent = parent.name;
                   parent.SubElements.add(sel);
               } else
                 menu.menuElements.add(sel);

               if (sel.type == ContentType.ContentTypeMovieIdList) {
                   // Movie-id lists fetch JSON from the entry's url and copy the string array
                   // stored under the key given by value; a missing key throws and stops the whole
                   // background parse.
                   JSONObject obj = RequestUtility.GetJsonObject(sel.url);
                   JSONArray array = obj.getJSONArray(sel.value);
                   sel.list = new ArrayList<String>();
                   for (int i = 0; i < array.length(); i++)
                       sel.list.add(array.getString(i));
               }

               Element fNode= XMLUtility.GetFirstChild(lnode);
               if (fNode!=null && fNode.getNodeName().equalsIgnoreCase("el"))
               {
                   sel.SubElements= new ArrayList<MenuElement>();
                   ParseMenuElements(fNode,sel);

               }

               String source= lnode.getAttribute("source");
               if (source!=null && !source.isEmpty())
               {
                   // Runs after any el children were parsed, so a channels source replaces those
                   // children with channel entries.
                   if (source.equalsIgnoreCase("channels"))
                       AddChannelsToMenuElement(sel);
               }
               lnode= XMLUtility.GetNextSibling(lnode);


          }
    }
    /**
     * Each child of main becomes a ContentListItem holding one ImageElement per grandchild.
     */
    void ParseContentList(Element content) throws Exception
    {
        if (content!=null)
        {
            contentLists= new ArrayList<ContentListItem>();

            Element node= XMLUtility.GetFirstChild(content);
            while (node!=null)
            {
                ContentListItem el=new ContentListItem(node);

                Element fNode= XMLUtility.GetFirstChild(node);
                if (fNode!=null)
                {
                    el.imageElements= new ArrayList<ImageElement>();
                    Element lnode=fNode;
                    while (lnode!=null)
                    {
                        ImageElement sel= new ImageElement();
                        sel.posterUrl= lnode.getAttribute("thumbnail");
                        sel.name= lnode.getAttribute("name");
                        String type=lnode.getAttribute("type");

                        // el.type is overwritten for each grandchild, so it ends as the type of
                        // the last grandchild with a known type; unknown types leave it unchanged.
                        if (type.equalsIgnoreCase("movie"))
                            el.type= ContentType.ContentTypeMovie;
                        else if (type.equalsIgnoreCase("channel"))
                            el.type= ContentType.ContentTypeChannel;
                        else if (type.equalsIgnoreCase("movieidlist"))
                            el.type= ContentType.ContentTypeMovieIdList;

                        lnode= XMLUtility.GetNextSibling(lnode);
                        el.imageElements.add(sel);
                    }
                }
                contentLists.add(el);
                // Items with a url also fetch JSON and copy the string array stored under the key
                // named by value.
                if (el.url!=null && !el.url.isEmpty()) {
                    JSONObject obj = RequestUtility.GetJsonObject(el.url);
                    JSONArray array = obj.getJSONArray(el.value);
                    el.list = new ArrayList<String>();
                    for (int i = 0; i < array.length(); i++)
                        el.list.add(array.getString(i));
                }
              node= XMLUtility.GetNextSibling(node);
           }

        }

    }
    /**
     * XML slide entries are added first, then JSON slides from the url attribute are appended; a
     * failure in the JSON step sets sliderElements to null and so drops the XML slides too.
     */
    void ParseSlider( Element slider) throws JSONException,Exception
    {
        if  (slider!=null)
        {
            this.sliderElements= new ArrayList<ImageElement>();
            Element sliderElement= XMLUtility.GetFirstChild(slider);
            if (sliderElement!=null)
                ParseSliderFromXml(sliderElement);

            String url= slider.getAttribute("url");
            if (url!=null && !url.isEmpty())
                try
                {
                  JSONArray result= RequestUtility.GetJsonArray(url);
                  ParseSliderFromJson(result);
                }
                catch (Exception ex)
                {
                  this.sliderElements=null;
                }

        }
    }

    /**
     * Any SlideType other than movie is stored as a channel, and web slides also get isweburl
     * true, which the click handler checks before the content type.
     */
    void ParseSliderFromJson(JSONArray jsonData) throws JSONException
    {
        for (int i=0;i<jsonData.length();i++) {
            ImageElement el = new ImageElement();
            JSONObject obj= (JSONObject) jsonData.get(i);
            String  type=obj.getString("SlideType");
            if (type.equalsIgnoreCase("movie"))
                 el.contentType= ContentType.ContentTypeMovie;
            else
                 el.contentType= ContentType.ContentTypeChannel;
            el.isweburl=type.equalsIgnoreCase("web") ? true:false ;


            el.Id=obj.getString("SlideDest");

            JSONObject images=obj.getJSONObject("img");
            // Uses the Android image unless that key is JSON null, then falls back to the iPhone
            // image.
            if (!images.isNull("androidImg"))
                el.posterUrl = images.getString("androidImg");
            else
                el.posterUrl = images.getString("iphoneImg");

            sliderElements.add(el);

       }
    }
    /**
     * Maps type to movie, channel or, for anything else, web, and stores the id attribute as Id;
     * isweburl is not set here.
     */
    void ParseSliderFromXml(Element sliderElement)
    {
        Element node=sliderElement;
        while (node!=null) {
            ImageElement el = new ImageElement();
            el.posterUrl = node.getAttribute("thumbnail");
            String type = node.getAttribute("type");
            if (type.equalsIgnoreCase("movie"))
                el.contentType = ContentType.ContentTypeMovie;
            else if (type.equalsIgnoreCase("channel"))
                el.contentType = ContentType.ContentTypeChannel;
            else
               el.contentType = ContentType.ContentTypeWeb;

            el.Id = node.getAttribute("id").toString();

            sliderElements.add(el);

            node = XMLUtility.GetNextSibling(node);


           }
    }
}
