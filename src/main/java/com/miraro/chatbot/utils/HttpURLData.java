/*
 * Wraps HttpURLConnection for form and JSON POSTs, GETs, and background file downloads into a
 * per-language AIML folder or a JSON folder under the configured download path. The POST methods
 * store their connection in the instance field urlConnection. sendLogRequest disconnects it after
 * reading the status, while sendLogRequestJson leaves it for getResponseData, which reads the body
 * on HTTP 200 and then disconnects. For downloads, isNeedDownload and downloadAimlFile first check
 * the local cache, and downloadFile builds the CDN URL and runs downFile on a new thread, which
 * reports through the Callback. deleteOldAimlFile prunes AIML files that no longer match the
 * current names.
 */
package com.miraro.chatbot.utils;

import com.miraro.chatbot.controller.ElvaServiceController;
import com.miraro.chatbot.data.ElvaData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.fusesource.mqtt.client.Callback;
import org.json.JSONObject;

public class HttpURLData
{
    /**
     * Target of the POST methods, also printed when getResponseData gets a non-200 status.
     */
    private String urlStr;

    /**
     * Shared between the send methods, getResponseData and close; each send call replaces it, so
     * one instance tracks one request at a time.
     */
    private HttpURLConnection urlConnection;

    public HttpURLData()
    {

    }

    public HttpURLData(String urlStr)
    {
        this.urlStr = urlStr;
    }

    public void sendLogRequest(Map<String, String> dataMap)
    {
        try
        {
            // Any exception, including one from sendPostHttpRequest, is caught below, and finally
            // disconnects whatever connection was opened.
            sendPostHttpRequest(dataMap);

            // Reading the status code makes the connection complete the request and wait for the
            // server reply; the code and body are discarded.
            urlConnection.getResponseCode();
        } catch (Exception e)
        {
            e.printStackTrace();
        } finally
        {
            close();
        }
    }

    /**
     * JSON variant of sendLogRequest: posts the object and waits for the status, but leaves the
     * connection open so getResponseData can read the reply and disconnect it.
     */
    public void sendLogRequestJson(JSONObject jsonObject)
    {
        try
        {
            sendPostHttpRequestJson(jsonObject);
            urlConnection.getResponseCode();
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void close()
    {
        // Clearing the field after disconnecting means a second close does nothing.
        if (urlConnection != null)
        {
            try
            {
                urlConnection.disconnect();
                urlConnection = null;
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a form body, writes it, and returns with the connection still open so the caller can
     * read the status or the body. Errors are printed and swallowed, so the caller cannot tell
     * from the return whether the write happened.
     */
    public void sendPostHttpRequest(Map<String, String> dataMap)
    {
        OutputStream os = null;
        try
        {
            // Create URL
            URL url = new URL(urlStr);
            // 创建连接
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            // 请求参数
            StringBuffer dataSb = new StringBuffer();
            // Example: entries a="x y" and b=null give "a=x+y&b=", in the map's iteration order,
            // because URLEncoder turns a space into '+' and a null value is sent as empty.
            for (Map.Entry<String, String> entry : dataMap.entrySet())
            {
                // Puts a separator before every entry except the first.
                if (dataSb.length() > 0)
                {
                    dataSb.append("&");
                }
                if (entry.getValue() != null)
                {
                    dataSb.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }
                else
                {
                    dataSb.append(entry.getKey()).append("=")
                            .append(URLEncoder.encode("", "UTF-8"));
                }
            }
            Log.e("elvaLog","向.net发送的请求："+dataSb.toString());
            // Content-Length below is computed from this same array that is written, so the header
            // and the body length agree.
            byte[] data = dataSb.toString().getBytes();

            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Content-Type",
                    "application/x-www-form-urlencoded");
            urlConnection.setRequestProperty("Content-Length",
                    Integer.toString(data.length));
            urlConnection
                    .setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            urlConnection.setDoOutput(true); // 发送POST请求必须设置允许输出
            urlConnection.setDoInput(true);

            // Getting the output stream opens the connection; closing it in finally ends the body
            // but does not disconnect.
            os = urlConnection.getOutputStream();
            os.write(data);
            os.flush();
        } catch (Exception e)
        {
            System.out.println("elva: sendPostHttpRequest response exception:"
                    + e.toString());
            e.printStackTrace();
        } finally
        {
            try
            {
                if (os != null)
                    os.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * 发送指定的HTTP请求
     */
    public void sendPostHttpRequestJson(JSONObject jsonObject)
    {
        OutputStream os = null;
        try
        {
            // Create URL
            URL url = new URL(urlStr);

            // Send POST output.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setRequestMethod("POST");
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            // 请求参数
            StringBuffer dataSb = new StringBuffer();
            // The body is the object's compact toString form.
            dataSb.append(jsonObject.toString());
            // getBytes uses the platform default charset, and the declared length is taken from
            // these bytes.
            byte[] data = dataSb.toString().getBytes();
            urlConnection.setRequestProperty("accept", "*/*");
            urlConnection.setRequestProperty("Connection", "keep-alive");
            urlConnection.setRequestProperty("Content-Type",
                    "application/json");
            urlConnection.setRequestProperty("Content-Length",
                    Integer.toString(data.length));
            urlConnection
                    .setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
            urlConnection.setDoOutput(true); // 发送POST请求必须设置允许输出
            urlConnection.setDoInput(true);

            os = urlConnection.getOutputStream();
            os.write(data);
            os.flush();
        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("elva: get response exception:" + e.toString());
        } finally
        {
            try
            {
                if (os != null)
                    os.close();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return;
    }

    /**
     * GET request on its own connection; returns the body on HTTP 200, otherwise null.
     */
    public static String sendGetHttpRequest(String urlStr)
    {
        // A fresh instance per call, so this static method shares no connection with any other
        // HttpURLData.
        HttpURLData httpURLData = new HttpURLData(urlStr);
        try
        {
            // No request method is set, so HttpURLConnection uses its default of GET.
            httpURLData.urlConnection = (HttpURLConnection) new URL(urlStr).openConnection();
            httpURLData.urlConnection.setReadTimeout(10000);
            httpURLData.urlConnection.setConnectTimeout(10000);
            httpURLData.urlConnection
                    .setRequestProperty("User-Agent",
                            "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:27.0) Gecko/20100101 Firefox/27.0");
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        // If opening failed, the exception thrown inside getResponseData is caught there, so any
        // failure ends in a null result.
        return httpURLData.getResponseData();
    }

    /**
     * Reads the whole body into memory on HTTP 200 and decodes it with the default charset; any
     * other status or exception gives null. finally disconnects and clears urlConnection, so each
     * request can be read only once.
     */
    public String getResponseData()
    {
        try
        {

            int code = urlConnection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK)
            {
                InputStream is = urlConnection.getInputStream();

                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                int len = 0;
                byte[] buffer = new byte[1024];
                // read returns -1 at end of stream; only the first len bytes of the buffer are
                // valid on each pass.
                while ((len = is.read(buffer)) != -1)
                {
                    baos.write(buffer, 0, len);
                }
                is.close();
                baos.close();

                return new String(baos.toByteArray());
            } else
            {
                System.out.println("elva: http url " + urlStr
                        + " response error:" + code);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
            System.out.println("elva: get response exception:" + e.toString());
        } finally
        {
            close();
        }

        return null;
    }
    
	/**
	 * Checks its inputs, builds the CDN URL and target folder, then downloads on a new thread.
	 * Example: with cdnUrl C and a non-AIML a.json, the URL is C/FAQ/<appId>/a.json. The early
	 * returns do not call onComplete.
	 */
	public void downloadFile(final String cdnUrl,
								final String fileName,
								final String saveFileName,
								final File oldFile,
								final boolean isAIML,
								final Callback<Void> onComplete)
	{
		String urlDownloadStr = "";
		
       if(CommonUtils.isEmpty(cdnUrl))
       {
           Log.e("elvaLog", "cdnUrl为空！");
           return;
       }
       if(CommonUtils.isEmpty(fileName))
       {
           Log.e("elvaLog", "fileName为空！");
           return;
       }
       
       if(isAIML)
       {
           urlDownloadStr = cdnUrl
						   			+ "/AIML/"
						   			+ ElvaServiceController.getInstance().getManufacturerInfo().getAppId()
						   			+ "/"
						   			+fileName;
       }
       else
       {
           urlDownloadStr = cdnUrl
						   			+ "/FAQ/"
						   			+ ElvaServiceController.getInstance().getManufacturerInfo().getAppId()
						   			+ "/"
						   			+fileName;
       }
       final String urlDownloadStrF = urlDownloadStr;
       
       String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
       // Without a download path nothing is fetched and no callback fires.
       if(CommonUtils.isEmpty(downloadFilePath))
       {
           return;
       }
       // The folder name is appended with no separator, so a path P/ gives P/aiml/<language> or
       // P/json; the language is read here on the caller thread.
       final File directory = new File(downloadFilePath + (isAIML ? ("aiml/" + ElvaData.getInstance().getUserLanguage())
               										  : "json"));
      
       // Network and file work run off the caller thread, so onComplete is invoked on this new
       // thread.
       new Thread(){
              public void run() {
            	  HttpURLData.downFile(urlDownloadStrF, isAIML,
            			  				directory,
            			  				fileName,
            			  				saveFileName,
            			  				oldFile,
            			  				onComplete);
              };
       }.start();
	}

	/**
	 * synchronized static locks on the class, so downloads from all instances run one at a time.
	 * The target directory must already exist, or opening the output file fails and the failure
	 * path runs.
	 */
	public synchronized static void downFile(	String urlDownloadStr,
												final boolean isAIML,
												final File directory,
												final String fileName,
												final String saveFileName,
												final File oldFile,
												final Callback<Void> onComplete)
	  {
		   InputStream input = null;
		   OutputStream output = null;
		   HttpURLConnection connection = null;
		   
	       try {
	           URL url = new URL(urlDownloadStr);
	           connection = (HttpURLConnection) url.openConnection();
	           connection.setRequestMethod("GET");
	           connection.setConnectTimeout(5 * 1000);
	           connection.setReadTimeout(5 * 1000);
	           // A non-200 status is turned into an IOException, so it goes through the same
	           // failure path as network errors.
	           if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
	           {
	        	   Log.e("elvaLog", "Server returned HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
	        	   throw new IOException("Server returned HTTP " + connection.getResponseCode());
	           }
	
	           // getContentLength is -1 when the server gives no length; progress is then not
	           // logged. Example: 2048 of 4096 bytes logs 50.
	           int fileLength = connection.getContentLength();
	
	           // download the file
	           input = connection.getInputStream();
	           
	           // JSON files keep their remote name, while AIML files are stored under
	           // saveFileName, which is the name downloadAimlFile checks for.
	           if(!isAIML)
	            {
	            	// fileInDirectory throws for a name that resolves outside the directory, so
	            	// such a download fails before any byte is written.
	            	output = new FileOutputStream(fileInDirectory(directory, fileName));
	            }else
	            {
	            	output = new FileOutputStream(fileInDirectory(directory, saveFileName));
	            }
		          
	           byte buffer[] = new byte[4096];
	           long total = 0;
	           int count;
	           while ((count = input.read(buffer)) != -1)
	           {
	               total += count;
	               if(fileLength > 0)
	               {
	                   Log.e("elvaLog", ""+(int)(total*100/fileLength));
	               }
	               
	               
	               output.write(buffer, 0, count);
	           }
	           // Closing before the callback means the file is complete on disk when the listener
	           // runs; nulling it stops finally from closing it again.
	           output.close();
	           output = null;

	           Log.e("elvaLog", "下载完成");
	           if(onComplete != null)
	           {
	        	   // The old file is deleted only after success, only for JSON downloads, and only
	        	   // when a callback was given.
	        	   onComplete.onSuccess(null);
	        	   //删除旧的文件
	               if(!isAIML)
	               {
	                   if (oldFile != null && oldFile.isFile()) {
	                       if (oldFile.delete())
	                           Log.e("elvaLog", "删除旧文件成功!");
	                   }
	               }
	           }
	       
	       } catch (Exception e) {
	    	   Log.e("elvaLog", e.toString());
	    	   // A download that breaks off leaves no partial file to be taken as complete later.
	    	   if (output != null)
	    	   {
	    		   try { output.close(); } catch (IOException closeEx) { }
	    		   output = null;
	    		   // Uses the same name choice as when the file was opened.
	    		   new File(directory, isAIML ? saveFileName : fileName).delete();
	    	   }
	    	   if(onComplete != null)
	    	   {
	    	       onComplete.onFailure(null);
	    	   }
	       } finally {
	           try 
	           {
	        	   if (output != null)
	        		   		output.close();
	        	   
	        	   if (input != null)
	        		   		input.close();
	        	   
	               if (connection != null)
	            	   		connection.disconnect();
	           } catch (IOException e) {
	               e.printStackTrace();
	           }
	       }
	      
	  }

	private static File fileInDirectory(File directory, String name) throws IOException
	{
		File target = new File(directory, name);
		// The trailing separator also rejects a name that resolves to the directory itself.
		// Example: ../x under /d resolves to /x, which does not start with /d/, so an IOException
		// is thrown.
		String base = directory.getCanonicalPath() + File.separator;
		if (!target.getCanonicalPath().startsWith(base))
		{
			throw new IOException("Invalid file name: " + name);
		}
		return target;
	}

   /**
    * Downloads only when the target folder does not already hold a file named fileName. A missing
    * folder is created and the file is fetched with no old file to replace; otherwise an exact
    * name match reports success at once.
    */
   public void isNeedDownload(String cdnUrl,
		   						String fileName,
		   						String saveFileName,
		   						boolean isAIML,
		   						Callback<Void> onComplete)
   {
       String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
       if(CommonUtils.isEmpty(downloadFilePath))
       {
           return;
       }
       File directory = new File(downloadFilePath + (isAIML ? ("aiml/" + ElvaData.getInstance().getUserLanguage())
               										: "json"));
       if(!directory.exists())
       {
           boolean isSuccess = directory.mkdirs();
           Log.e("elvaLog", "创建文件夹路径是否成功="+isSuccess);
           downloadFile(cdnUrl, fileName, saveFileName, null, isAIML, onComplete);
       }else
       {
           File[] files = directory.listFiles();
           // listFiles returns null for a folder it cannot read; null and empty are both treated
           // as nothing cached.
           if(files != null && files.length > 0)
           {
               File oldFile = null;
               for(int i = 0; i < files.length; i++)
               {
                   String existsFileName = files[i].getName();
                   Log.e("elvaLog", existsFileName);
                   if(fileName.equals(existsFileName))
                   {
                	   if(onComplete != null)
                	   {
                           onComplete.onSuccess(null);
                	   }
                	   return;
                   }else if(oldFile == null && files[i].isFile())
                   {
                           oldFile = files[i];
                   }
               }
               downloadFile(cdnUrl, fileName, saveFileName, oldFile, isAIML, onComplete);
           }else
           {
                   //下载
                   downloadFile(cdnUrl, fileName, saveFileName, null, isAIML, onComplete);
           }
       }
   }

 
   /**
    * Fetches at most one AIML file: the story name takes priority over the FAQ name, and both are
    * saved as saveFileName. The cache check looks only for saveFileName, so whichever file was
    * stored under it counts as present. With both names empty nothing happens and onComplete is
    * not called.
    */
   public void downloadAimlFile(String cdnUrl,
		   								String storyAimlFileName,
		   								String faqAimlFileName,
		   								String saveFileName,
		   								Callback<Void> onComplete)
   {
       String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
       if(CommonUtils.isEmpty(downloadFilePath))
       {
           return;
       }
       File directory = new File(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage());
       // In a new folder nothing can be cached yet, so the download starts without an existence
       // check.
       if(!directory.exists())
       {
           boolean isSuccess = directory.mkdirs();
           Log.e("elvaLog", "创建文件夹路径是否成功="+isSuccess);
           if(!CommonUtils.isEmpty(storyAimlFileName))
           {
               downloadFile(cdnUrl, storyAimlFileName, saveFileName, null, true, onComplete);
           }else if(!CommonUtils.isEmpty(faqAimlFileName))
           {
               downloadFile(cdnUrl, faqAimlFileName, saveFileName, null, true, onComplete);
           }
       }else
       {
           if(!CommonUtils.isEmpty(storyAimlFileName))
           {
               if (fileIsExists(directory + "/" + saveFileName))
               {
                     onComplete.onSuccess(null);
               } else
               {
                    // 下载
                    downloadFile(cdnUrl, storyAimlFileName, saveFileName, null, true, onComplete);
               }
           }else if(!CommonUtils.isEmpty(faqAimlFileName))
           {
               if (fileIsExists(directory + "/" + saveFileName))
               {
                    onComplete.onSuccess(null);
               } else
               {
                     // 下载
                     downloadFile(cdnUrl, faqAimlFileName, saveFileName, null, true, onComplete);
               }
           }
       }
   }
    
   /**
    * Any exception while checking, such as a SecurityException, is reported as not existing.
    */
   public static boolean fileIsExists(String strFile)
   {
       try
       {
           File f=new File(strFile);
           if(f.exists())
           {
               return true;
           }
           else
           {
               return false;
           }
       }
       catch (Exception e)
       {
          return false;
       }
   }
    
   /**
    * Inserts _story or _faq before the first dot, so bot.v2.aiml with isStory becomes
    * bot_story.v2.aiml. The name must contain a dot, otherwise substring throws
    * StringIndexOutOfBoundsException. When CommonUtils.isEmpty accepts the name, an empty string
    * is returned.
    */
   public static String getSWFileName(String fileName,boolean isStory)
   {
       String needFileName = "";
       if(!CommonUtils.isEmpty(fileName))
       {
           String dotLeft = fileName.substring(0, fileName.indexOf("."));
           String dotRigth =  fileName.substring(fileName.indexOf("."), fileName.length());
           if(isStory){
               needFileName = dotLeft + "_story" + dotRigth;
           }else
           {
               needFileName = dotLeft + "_faq" + dotRigth;
           }
       }
       
       return needFileName;
   }
    
   /**
    * Removes regular files in the current language's AIML folder that match neither current name,
    * but only those tagged for a kind whose current name is given. Example: with a_story.aiml,
    * b_story.aiml, c_faq.aiml and notes.txt in the folder and current names b_story.aiml and
    * f_faq.aiml, it deletes a_story.aiml and c_faq.aiml and keeps the rest.
    */
   public static void deleteOldAimlFile(String storyAimlFileName, String faqAimlFileName)
   {
       String downloadFilePath = ElvaServiceController.getInstance().getManufacturerInfo().getDownloadFilePath();
       if(CommonUtils.isEmpty(downloadFilePath))
       {
           return;
       }
       File directory = new File(downloadFilePath + "aiml/" + ElvaData.getInstance().getUserLanguage());
       File[] files = directory.listFiles();
       // listFiles gives null when the folder is missing or cannot be read, so there is nothing to
       // prune.
       if(files == null)
       {
           return;
       }
       for(int i = 0; i < files.length; i++)
       {
           String existsFileName = files[i].getName();
           Log.e("elvaLog", existsFileName);
           if(!storyAimlFileName.equals(existsFileName) && !faqAimlFileName.equals(existsFileName))
           {
               //删除
               if (files[i] != null && files[i].isFile()) {
                   existsFileName = files[i].getName();
                   boolean isStoryHave = existsFileName.contains("_story");
                   boolean isFaqHave = existsFileName.contains("_faq");
                   if(!CommonUtils.isEmpty(storyAimlFileName) && isStoryHave)
                   {
                       if (files[i].delete())
                           Log.e("elvaLog", "删除story旧文件成功!");
                   }else if(!CommonUtils.isEmpty(faqAimlFileName) && isFaqHave)
                   {
                       if (files[i].delete())
                           Log.e("elvaLog", "删除faq旧文件成功!");
                   }
               }
           }
       }
   }
}
