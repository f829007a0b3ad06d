/*
 * Static helpers for folder creation and recursive deletion, reading one named entry from a zip
 * archive as bytes or as a decoded image, parsing two small text formats, MD5 hex digests, HTTP
 * downloads, and opening links. The methods share no state. OpenAppUrl adds a campaign referrer
 * from GenCampaignParam to Play Store links and launches both of its intents through
 * startActivity.
 */
package com.garvivik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.Log;

import com.safedk.android.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class EngineUtil
{
	/**
	 * Size of the read buffer in downloadFile: 30 * 1024 = 30720 bytes per read.
	 */
	public static final int TempFileSize = 30 * 1024;

	/**
	 * Returns true when the path already exists, as a directory or as a regular file. Otherwise it
	 * reports whether mkdirs created the path and any missing parents.
	 */
	public static boolean CreateFolder(String path)
	{
		File file = new File(path);
		if (!file.exists())
		{
			if (file.mkdirs())
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Removes a tree bottom-up and returns true only if the path existed and every child was
	 * removed. A missing path returns false. The directory's own final delete is attempted only on
	 * success, and its outcome is not part of the result. A plain file has no listing, so it is
	 * simply deleted and true is returned.
	 */
	public static boolean DeleteFolder(String path)
	{
		try
		{
			boolean result = false;
			File dir = new File(path);
			if (dir.exists())
			{
				File[] tempList = dir.listFiles();
				result = true;
				if (tempList != null)
				{
					for (File temp : tempList)
					{
						if (temp.isDirectory())
						{
							if (!DeleteFolder(temp.getPath()))
							{
								result = false;
							}
						}
						else
						{
							if (!temp.delete())
							{
								result = false;
							}
						}
					}
				}
			}
			if (result)
			{
				dir.delete();
			}

			return result;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Scans entries in stored order for an exact name match, including any folder prefix. A
	 * missing archive or a read error gives false.
	 */
	static boolean ExistZipData(String zipfilepath, String filename)
	{
		try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipfilepath)))
		{
			ZipEntry zipEntry = inZip.getNextEntry();
			while (zipEntry != null && !zipEntry.getName().contentEquals(filename))
			{
				zipEntry = inZip.getNextEntry();
			}
			if (zipEntry != null)
			{
				return true;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Uses the same sequential scan as ExistZipData and then copies the matched entry. It returns
	 * null when no entry matches or any read fails, and logs both paths on failure.
	 */
	static byte[] FindZipData(String zipfilepath, String filename)
	{
		try (ZipInputStream inZip = new ZipInputStream(new FileInputStream(zipfilepath)))
		{
			ZipEntry zipEntry = inZip.getNextEntry();
			while (zipEntry != null && !zipEntry.getName().contentEquals(filename))
			{
				zipEntry = inZip.getNextEntry();
			}
			if (zipEntry != null)
			{
				// read to the entry's end: an entry written with a data descriptor has no size before its data
				ByteArrayOutputStream zipdata = new ByteArrayOutputStream();
				byte[] extdata = new byte[1024];
				int readlen = 0;
				// On a ZipInputStream, -1 marks the end of the current entry rather than of the
				// archive, so only the matched entry's bytes are copied.
				while ((readlen = inZip.read(extdata)) != -1)
				{
					zipdata.write(extdata, 0, readlen);
				}

				inZip.closeEntry();

				return zipdata.toByteArray();
			}
		}
		catch (Exception e)
		{
			Log.e("error", zipfilepath + " " + filename);
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Looks the entry up directly through the archive's central directory instead of scanning.
	 * BitmapDrawable decodes the stream inside its constructor, so the image is complete before
	 * try-with-resources closes the ZipFile.
	 */
	static BitmapDrawable FindZipPic(String zipfilepath, String filename)
	{
		try (ZipFile zp = new ZipFile(zipfilepath))
		{
			ZipEntry zipEntry = zp.getEntry(filename);
			if (zipEntry == null)
			{
				return null;
			}
			return new BitmapDrawable(zp.getInputStream(zipEntry));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return null;
	}

	public static String GenCampaignParam(Context activity, String ad)
	{
		// %3D encodes '=' and %26 encodes '&'. For package "com.a" and ad "b", the decoded
		// referrer ends with utm_medium=com.a&utm_campaign=b.
		return "&referrer=utm_source%3DWEDO1AD%26utm_medium%3D" + activity.getPackageName() + "%26utm_campaign%3D" + ad;
	}

	/**
	 * Each line has the form "[key]value", and the first line starting with "[key]" wins. For
	 * example, key "ver" on line "[ver]12" gives "12". Null or empty input, no match, or any
	 * exception gives null.
	 */
	public static String GetCfgValue(String cfgdata, String key)
	{
		try
		{
			if (cfgdata == null || cfgdata.isEmpty())
			{
				return null;
			}
			// Stripping carriage returns lets Windows line endings split on "\n" without leaving a
			// trailing "\r" in the value.
			cfgdata = cfgdata.replaceAll("\r", "");
			// skip a leading UTF-8 BOM
			if (cfgdata.getBytes()[0] == (byte) 0xEF && cfgdata.getBytes()[1] == (byte) 0xBB
					&& cfgdata.getBytes()[2] == (byte) 0xBF)
			{
				// The three BOM bytes decode to a single char, so dropping one char removes the
				// whole BOM.
				cfgdata = cfgdata.substring(1);
			}
			String[] items = cfgdata.split("\n");
			String pre = "[" + key + "]";
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].startsWith(pre))
				{
					return items[i].substring(pre.length());
				}
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	public static String GetFilePath(Context activity)
	{
		try
		{
			// getExternalFilesDir returns null when external storage is unavailable. The resulting
			// exception falls through to the internal files directory.
			return activity.getExternalFilesDir(null).getAbsolutePath();
		}
		catch (Exception e)
		{
		}
		return activity.getFilesDir().getAbsolutePath();
	}

	public static String GetMD5(String targetStr)
	{
		MessageDigest md5 = null;
		try
		{
			md5 = MessageDigest.getInstance("md5");
		}
		catch (Exception e)
		{
			throw new RuntimeException("没有这个md5算法！");
		}
		// Signum 1 keeps the digest positive, but toString(16) drops leading zeros. A digest
		// starting 0x0a gives 31 digits, so the loop below prepends one '0' to reach 32.
		BigInteger bigInt = new BigInteger(1, md5.digest(targetStr.getBytes()));
		String str = bigInt.toString(16);

		int off = 32 - str.length();
		for (int i = 0; i < off; i++)
		{
			str = "0" + str;
		}
		return str;
	}

	/**
	 * Returns the value of the first ";"-separated item that starts with "key=". For example,
	 * "a=1;b=2" with key "b" gives "2". Keeping "=" in the prefix stops key "a" from matching
	 * "ab=3".
	 */
	public static String GetStrValue(String url, String key)
	{
		try
		{
			if (url == null || url.isEmpty())
			{
				return null;
			}
			String[] items = url.split(";");
			String pre = key + "=";
			for (int i = 0; i < items.length; i++)
			{
				if (items[i].startsWith(pre))
				{
					return items[i].substring(pre.length());
				}
			}
		}
		catch (Exception e)
		{
		}

		return null;
	}

	/**
	 * Returns true only when a Play Store link was handed to the Play Store app with the referrer
	 * appended. Any other link, or a Play Store link when that app is absent, opens as a plain
	 * VIEW intent and returns false. An exception also returns false.
	 */
	public static boolean OpenAppUrl(Context activity, String url, String ad)
	{
		try
		{
			final Intent intent;
			if (url.startsWith("market://") || url.startsWith("https://play.google.com"))
			{
				// If com.android.vending is not among the installed packages, intent stays null
				// and the plain-URL branch below runs.
				List<PackageInfo> pis = activity.getPackageManager().getInstalledPackages(0);
				boolean play = false;
				for (int i = 0; i < pis.size(); i++)
				{
					if (pis.get(i).packageName.equals("com.android.vending"))
					{
						play = true;
						break;
					}
				}
				if (play)
				{
					intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url + GenCampaignParam(activity, ad)));
					intent.setPackage("com.android.vending");
				}
				else
				{
					intent = null;
				}
			}
			else
			{
				intent = null;
			}
			if (intent == null)
			{
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(activity, i);
			}
			else
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(activity, intent);
			}
			return intent != null;
		}
		catch (Exception e)
		{
			if (Wedo1SDK.Share().mLogFlag)
			{
				Log.e("WEDO1", e.toString());
			}
		}
		return false;
	}

	/**
	 * Streams the response into file + ".tmp", then deletes the old target and renames the temp
	 * file onto it, so the target never holds a partial download. On any exception the temp file
	 * is deleted and false is returned.
	 */
	public static boolean downloadFile(String urlPath, String file)
	{
		try
		{
			File f = new File(file + ".tmp");
			if (f.exists())
			{
				f.delete();
			}
			File dst = new File(file + ".tmp");
			OutputStream os = new FileOutputStream(dst);
			URL url = new URL(urlPath);
			HttpURLConnection http = (HttpURLConnection) url.openConnection();
			http.setRequestProperty("User-Agent", "Mozilla/5.0");
			http.setDoInput(true);
			http.setRequestMethod("GET");
			http.setUseCaches(false);
			http.setInstanceFollowRedirects(true);
			http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			http.setRequestProperty("Content-Length", "0");
			http.connect();
			InputStream is = http.getInputStream();
			byte[] data = new byte[TempFileSize];
			int len = 0;
			while ((len = is.read(data, 0, TempFileSize)) != -1)
			{
				os.write(data, 0, len);
			}
			is.close();
			os.close();
			http.disconnect();
			f = new File(file);
			if (f.exists())
			{
				f.delete();
			}
			dst.renameTo(new File(file));
			return true;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			File f = new File(file + ".tmp");
			f.delete();
		}
		return false;
	}

	/**
	 * Logs the call and then starts the intent from the given context. A null intent is ignored.
	 */
	public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) return;
        context.startActivity(intent);
    }
}
