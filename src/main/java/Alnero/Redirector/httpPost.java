/*
 * Posts one file as a multipart request (parts `S_TXT_FILE` and `IV`) to `defaultURL` or to a
 * given URL, optionally through the proxy in `xmlLog`. It follows one `Location` redirect by
 * resending the same entity. From the response headers it writes the server date to ServerTime.txt
 * as ddMMyy/HHmmss in GMT and passes `RepeatPostAfter` on to `xmlLog`. The body's second semicolon
 * field is mapped to `ErrorMessage`, and results are left in the instance fields.
 */
package Alnero.Redirector;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class httpPost{
	InputStream instream =  null;
	String defaultURL ="http://203.0.113.10/myweb/webredir.php"; 
	String redirectURL = "";
	String protocol =  null;
	HeaderIterator headers =  null;
	long length = 0;
	HttpEntity entity = null;
	String[] resultString = new String[3];
	String header[];
	String FilePath = null;
	FileBody bin = null;
	/**
	 * Null means no error was detected. It is reset at the start of each call.
	 */
	String ErrorMessage = null;

	public InputStream postData(String filePath, String IV, int _Z, String url, xml xmlLog) {
			ErrorMessage = null;
		// A non-empty URL replaces `defaultURL` for this call and for later calls on the same
		// instance.
		if (url.length()>0){
			this.defaultURL = url;
		}
		DefaultHttpClient httpClient =  new DefaultHttpClient();
		HttpPost httppost =  new HttpPost(this.defaultURL);
		this.bin = new FileBody(new File(filePath));
		this.FilePath = filePath;
		try {
			MultipartEntity reqEntity = new MultipartEntity();
			StringBody IVB = new StringBody(IV);
			reqEntity.addPart("S_TXT_FILE", this.bin);
			reqEntity.addPart("IV", IVB);
			httppost.setEntity(reqEntity);
			// The proxy is used only with a non-empty host and a positive port.
			if ((xmlLog.proxyHost!=null) && (xmlLog.proxyPort>0)){
				if (!xmlLog.proxyHost.isEmpty()){
					httpClient.getCredentialsProvider().setCredentials(new AuthScope(xmlLog.proxyHost, xmlLog.proxyPort),
							new UsernamePasswordCredentials("", ""));
					HttpHost proxy = new HttpHost(xmlLog.proxyHost, xmlLog.proxyPort);
					httpClient.getParams().setParameter("http.route.default-proxy", proxy);
				}
			}
			HttpResponse response = httpClient.execute(httppost);
			// A 404 is detected from the response text, and processing continues so that later
			// steps may still replace the message.
			if (response.toString().contains("404 Not Found")){
				ErrorMessage= "Url Error: 404 Not Found";
			} 
			try{
				// A missing header makes `getFirstHeader` return null, and the catch turns that
				// into no redirect.
				this.redirectURL = response.getFirstHeader("location").getValue();
			}catch (Exception ex){
				this.redirectURL ="";
			}
			// Only one redirect is followed.
			if (this.redirectURL.length()>0){
				httppost.releaseConnection();
				httppost = new HttpPost(this.redirectURL);
				httppost.setEntity(reqEntity);	
				response = httpClient.execute(httppost);				
			}
			response.setHeader("Accept-Encoding", "GR-ELOT928");
			this.headers = response.headerIterator();
			this.protocol = response.getStatusLine().toString();
			this.entity = response.getEntity();
			if (this.entity!=null){
				// Buffering lets the body be read more than once: once as `instream` and twice
				// more by `EntityUtils.toString` below.
				this.entity=new BufferedHttpEntity(this.entity);
				this.instream = this.entity.getContent();
				
				String filename = "ServerTime.txt";
				String dateformat = "EEE, dd MMM yyyy HH:mm:ss zzz";				
				String dateString = "";
				while (this.headers.hasNext()){
					String header = this.headers.nextHeader().toString();
					try{
						// Matches "Date" anywhere in the whole "Name: value" line. A parse failure
						// prints a message and deletes ServerTime.txt.
						if (header.contains("Date")){
							dateString = header.replace("Date: ", "");
							SimpleDateFormat format = new SimpleDateFormat(dateformat, Locale.US);
							Date d = format.parse(dateString);
							SimpleDateFormat formattedDate = new SimpleDateFormat("ddMMyy/HHmmss", Locale.US);
							formattedDate.setTimeZone(TimeZone.getTimeZone("GMT"));
							FileOutputStream writer = new FileOutputStream(filename);
							writer.write(formattedDate.format(d).getBytes());
							writer.close();
						}
						if (header.contains("RepeatPostAfter")){
							xmlLog.setRepeatPostAfter(header.replace("RepeatPostAfter: ", ""));
							Date now = new Date();
							xmlLog.setLastPost(now);							
						}
					}catch (Exception ex){
						File file = new File(filename);
						System.out.println("Server Date Conversion error: Cannot Convert \""+dateString+"\" with Format \""+dateformat+"\"");
						file.delete();
					}
				}
				this.length = this.entity.getContentLength();
				this.header = EntityUtils.toString(this.entity).split(";");
				this.resultString = EntityUtils.toString(this.entity).split(";");
				// A non-numeric second field gives "Invalid Error Response From Server". A number
				// picks a message, so with `_Z` 12 a body "0;4" gives "Missing Previous Z: 11",
				// and code 0 falls to the default. A one-field body leaves no error.
				if (resultString.length>1){
					if (this.resultString[1] != null) {
						int resultInt = -1;
						try{
							resultInt = Integer.parseInt(resultString[1]);
						}catch (Exception ex){
							resultInt = -1;
							ErrorMessage = "Invalid Error Response From Server";
						}
						if (resultInt>-1){
							switch (resultInt) {
								case 2:
									ErrorMessage = "Wrong SN";
									break;
								case 1:
									ErrorMessage = "Invalid File Name ("+filePath+")";
									break;
								case 3:
									ErrorMessage = "Z Already Commited: "+Integer.toString(_Z);
									break;
								case 4:
									ErrorMessage = "Missing Previous Z: "+Integer.toString(_Z-1);
									break;
								case 5:
									ErrorMessage = "Server Error: Check encryption key";
									break;
								case 6:
									ErrorMessage = "d signature appears to be wrong";
									break;
								case 7:
									ErrorMessage = "too fast partial upload, try again later";
									break;
								case 99:
									ErrorMessage = "Remote Server Responded: Encryption Error";
									break;
								default:
									ErrorMessage = "Unknown Error Or Invalid URL";
							}
						}
					}
				}
			}
			this.instream.close();
		}catch (Exception e) {
			// An earlier message such as the 404 text is kept; otherwise the exception text is
			// used. The returned stream is null if the failure came before the entity was read.
			if (ErrorMessage==null){
				ErrorMessage = e.toString();
			}
		}			
		return instream;
	}
}
