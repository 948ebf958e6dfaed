package com.welvelix.android.user.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 类描述：由相册或相机返回的 Uri 取得文件路径
 * 
 */
public class UriUtil {
	/**
	 * 方法描述：file://、content:// 及 4.4 以上的文档 Uri；取不到返回 null
	 */
	public static String getPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		// DocumentsContract exists from API 19.
		if (Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(context, uri)) {
			// Document ids have the form "type:rest". "primary:DCIM/a.jpg" maps under external
			// storage, and "image:42" is looked up as media row _id 42. The volume before the
			// colon is not used for external storage.
			String[] split = DocumentsContract.getDocumentId(uri).split(":");
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				// An id with no colon gives the storage root followed by "/".
				return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
			}
			if ("com.android.providers.media.documents".equals(uri.getAuthority()) && split.length > 1) {
				return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_id=?", new String[] { split[1] });
			}
			// Documents from other providers give null.
			return null;
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// Providers without a _data column make getColumnIndexOrThrow throw; that is caught
			// and gives null.
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, selection, selectionArgs, null);
			if (c != null && c.moveToFirst()) {
				return c.getString(c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The cursor is closed on every path, including the early return.
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
}
