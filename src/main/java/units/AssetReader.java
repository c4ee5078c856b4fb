/*
 * Reads a whole asset into a String: openAsset opens it via the AssetManager, and readStream
 * copies it byte by byte and decodes it with the platform default charset.
 */
package units;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetReader {

	public static String readAsset(String path,AssetManager manager) throws IOException {
		
		InputStream inputStream = openAsset(path, manager);
		
		String readed = readStream(inputStream);
		
		inputStream.close();
		
		return readed;
	}

	
  	static String readStream(InputStream stream) throws java.io.IOException
    {
  		
			ByteArrayOutputStream result = new ByteArrayOutputStream();
			int i = stream.read();
			while(i != -1) {
				result.write(i);
				i = stream.read();
			}
			// Closed here as well as in readAsset.
			stream.close();
			String readed =  result.toString();
			result.close();
			return readed;
    }


	public static InputStream openAsset(String path, AssetManager manager)  throws IOException {
		return manager.open(path);
	}
	
}
