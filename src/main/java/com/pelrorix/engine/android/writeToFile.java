/*
 * Reads and writes whole text files by path in two ways. write and ReadFromfile pass the text
 * through the shared Crypto, keyed by a fresh crypto.generateID() result on each call; writeRate
 * and readRate store the text as is. Each write replaces the file's old content. Each read adds a
 * newline after every line, and returns null on failure instead of throwing.
 */
package com.pelrorix.engine.android;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;

public class writeToFile 
{
	   
	/**
	 * ReadFromfile decrypts with a new generateID() value, so reading back depends on that call
	 * giving the same value both times.
	 */
	public void write(String data, String fileName)
	{
			 try 
			 {
					      
			      File myFile = new File(fileName);
			      Log.d("HoEngine" , "Encrypt: Write path: "+fileName);
			      // Opening the stream empties the file, so if encryption then throws, the file is
			      // left empty.
			      FileOutputStream fOut = new FileOutputStream(myFile);
			      OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			      
			      String common = crypto.generateID();
			      String output = crypto.encrypt(common, data);
				
					  // Append the contexts to the file
					  myOutWriter.append(output);
				
					  // Close the out writer
					  myOutWriter.close();
				
					  // Close the file output stream
					  fOut.close();
				      
				      
			      } 
					       
			      catch (Exception e) 
			      {
				     e.printStackTrace();
				     Log.d("HoEngine" , "Encrypt: Error writing to file - "+e.getLocalizedMessage());
			      }
			      
			      
	} 
	
		public static String read;
	    public static String write;
	    byte[] all;
	    /**
	     * Static, so every writeToFile object shares one Crypto.
	     */
	    public static Crypto crypto = new Crypto();
	    
	    
	    public String ReadFromfile(String fileName) 
	    {
		        String strLine = null;
		        try 
		        {
		        	StringBuffer output= new StringBuffer();
		        	String fpath = fileName;
		        	Log.d("HoEngine" , "Encrypt: Read path: "+fpath);
		        	BufferedReader br = new BufferedReader(new FileReader(fpath));
		        	String line;
		        	while ((line = br.readLine()) != null)
		      	    {
		      	     	// A file holding "a" and "b" on two lines becomes "a\nb\n" before it is
		      	     	// decrypted.
		      	     	output = output.append(line + "\n");
		      	   	    all = line.getBytes();
		      	  }
		     String data = output.toString();
		 try {
		      String common = crypto.generateID();
		      // If decryption throws, strLine stays null, and null is returned after the reader
		      // closes.
		      strLine = crypto.decrypt(common, data);
		      	} catch (Exception e) {
		      		e.printStackTrace();
		      	}
		      	br.close();
		      	return (strLine);
		}
		catch (IOException e) 
		{
			// A missing or unreadable file gives null.
			Log.d("HoEngine","File not found(enc).");
		}
		return strLine;
	}
	
    /**
     * Same overwrite pattern as write, but the text is stored without encryption and is also
     * logged.
     */
    public void writeRate(String data, String fileName)
	{
			 try 
			 {
					      
			      File myFile = new File(fileName);
			      Log.d("HoEngine" , "RATE: Write path: "+fileName);
			      FileOutputStream fOut = new FileOutputStream(myFile);
			      OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			      Log.d("HoEngine" , "RATE: Write data: "+data);
			      String text = data;
			      Log.d("HoEngine" , "RATE: Write a: "+text);
				      myOutWriter.append(text);
				      
				      
				      myOutWriter.close();
				      
				      fOut.close();
			      
			      } 
					       
			      catch (Exception e) 
			      {
				     Log.d("HoEngine" , "Error writing to file SNEAK PEAK - "+e.getLocalizedMessage());
			      }
	} 
	
	
	    public String readRate(String fileName) 
	    {
		        String response = null;
		        try 
		        {
		        	StringBuffer output= new StringBuffer();
		        	String fpath = fileName;
		        	Log.d("HoEngine" , "RATE: Read path: "+fpath);
		        	BufferedReader br = new BufferedReader(new FileReader(fpath));
		        	String line;
		        	while ((line = br.readLine()) != null)
		      	    {
		      	     	// A value written as "5" is read back as "5\n".
		      	     	output = output.append(line + "\n");
		      	   	    all = line.getBytes();
		      	    }
		      	    response = output.toString();
		      	    Log.d("HoEngine" , "RATE: response response: "+response);
		                br.close();
		                return (response);
		      	    } 
		        catch (IOException e) 
		        {
		              // A missing or unreadable file gives null.
		              Log.d("HoEngine" , "File not found(Sneak Peak).");
		        }
		        return response;
	    	
	    }	

	

}
