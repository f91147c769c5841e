/*
 * Resolves a movie link to one stream URL. GetMovie switches the link's action from redirect to
 * xml and runs an XML request. Success compares the first and last child texts of the root element
 * and picks one by the size number in its file name, following the lowquality flag. The flag can
 * be changed through UpdateQuality before the response arrives. The listener gets either the
 * chosen URL or Error.
 */
package ralretec.com.filmbox.services;

import ralretec.com.filmbox.interfaces.IMovieQualityListener;
import ralretec.com.filmbox.utility.AsyncRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MovieQualityService extends AsyncRequest
{
	IMovieQualityListener listener;
	String url;
	Boolean lowquality;

	public MovieQualityService(String _url, Boolean _lowquality, IMovieQualityListener _listener)
	{
		super("", RequestType.Xml);
		url = _url;
		listener = _listener;
		lowquality = _lowquality;
	}

	public void GetMovie()
	{
		requestStr = url.replace("action=redirect", "action=xml");
		execute();
	}

	public void UpdateQuality(Boolean res)
	{
		lowquality = res;
	}

	@Override
	public void Success(Object result)
	{
		super.Success(result);
		try
		{
			Document doc = (Document) result;
			Element root = doc.getDocumentElement();
			// When both child texts are equal (ignoring case), that URL is returned without
			// parsing any size.
			String url1 = root.getLastChild().getTextContent();
			String url2 = root.getFirstChild().getTextContent();
			String res = url1;
			if (!url1.equalsIgnoreCase(url2))
			{
				// the size is the number between the last dot and ".mp4" in each url
				int isize1 = url1.substring(0, url1.indexOf(".mp4") - 1).lastIndexOf(".");
				int isize2 = url2.substring(0, url2.indexOf(".mp4") - 1).lastIndexOf(".");

				isize1 = Integer.parseInt(url1.substring(isize1, url1.indexOf(".mp4")).replace(".", ""));
				isize2 = Integer.parseInt(url2.substring(isize2, url2.indexOf(".mp4")).replace(".", ""));

				// lowquality picks the smaller number, otherwise the larger; on a tie url2 is
				// chosen either way.
				if (lowquality)
				{
					if (isize1 < isize2)
						res = url1;
					else
						res = url2;
				}
				else
				{
					if (isize1 > isize2)
						res = url1;
					else
						res = url2;
				}
			}
			listener.Success(res);
		} catch (Exception e)
		{
			listener.Error();
		}
	}

	@Override
	public void Failed(Exception ex)
	{
		super.Failed(ex);
		listener.Error();
	}
}
