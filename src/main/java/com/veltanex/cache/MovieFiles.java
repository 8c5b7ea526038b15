/*
 * Locates and maintains one cached movie and its two thumbnail images under a root directory. The
 * path methods join rootDir and fileName, so setDirAndName or both setters must run before
 * isCached, getTotalSize or generateThumbnails give meaningful results. generateThumbnails builds
 * two bitmaps from the movie through ThumbnailDecoder and writes them as PNGs, which loadThumbnail
 * later reads back. getMovieFile refreshes the directory's modification time, and getLastModified
 * reports that time.
 */
package com.veltanex.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.veltanex.AdFormatUtil;
import com.veltanex.DeviceInfo;
import com.veltanex.AppState;
import com.veltanex.log.Logger;
import com.veltanex.View.ThumbnailDecoder;
import com.veltanex.error.MovieException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class MovieFiles {
	private final int flags = 0;

	/**
	 * directory of the cache.
	 */
	private String rootDir;

	/**
	 * name of the movie file.
	 */
	private String fileName;

	public MovieFiles(){
	}
	
	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String val) {
		rootDir = val;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String val) {
		fileName = val;
	}

	public String getMoviePath() {
		// There is no separator after "movie": root "/c/a" and name "1.mp4" give
		// "/c/a/movie1.mp4".
		return rootDir + "/movie" + fileName;
	}
	
	/**
	 * This must stay in step with getMoviePath so that callers without an instance build the same
	 * path.
	 */
	public static String buildMoviePath(String root, String name){
		return root + "/movie" + name;
	}

	public String getThumbnailWPath() {
		return rootDir + "/thumbnailW.png";
	}

	public String getThumbnailHPath() {
		return rootDir + "/thumbnailH.png";
	}

	public void setDirAndName(String dir, String name) {
		rootDir = dir;
		fileName = name;
	}

	public boolean isCached() {
		// Only the directory's existence is checked, not the movie file inside it, though both
		// fields must still be non-empty.
		if (AdFormatUtil.isEmpty(rootDir) || AdFormatUtil.isEmpty(fileName)) {
			return false;
		}

		File root = new File(rootDir);
		return root.exists();
	}

	public long getLastModified() {
		if (AdFormatUtil.isEmpty(rootDir)) {
			return 0;
		}

		long result = 0;
		File root = new File(rootDir);
		if (root.exists()) {
			result = root.lastModified();
		}
		return result;
	}

	/**
	 * all file size of this cache.
	 * 
	 * @return size in byte.
	 */
	public long getTotalSize() {
		long result = 0;

		// movie
		File movie = new File(getMoviePath());
		// File.length() gives 0 for a missing file, so absent parts add nothing to the total.
		result += movie.length();

		// thumbnail
		File thrW = new File(getThumbnailWPath());
		result += thrW.length();
		File thrH = new File(getThumbnailHPath());
		result += thrH.length();

		return result;
	}

	public boolean generateThumbnails() {

		// check if it's off line, and return true immediately.
		AppState appState = AppState.getInstance();
		// While offline, no thumbnails are built, yet the call still reports success.
		if( appState.isOffline() ){
			return true;
		}
		
		boolean result = false;

		File movie = new File(getMoviePath());
		if (movie.exists()) {

			// get vertical and horizontal sized thumbnail.
			Point point = DeviceInfo.getScreenSize();
			int horizontalWidth = point.x;
			int verticalWidth = point.y;
			
			Bitmap bitmapThumbW = null;
			Bitmap bitmapThumbH = null;
			// The branches swap the arguments so the result does not depend on orientation: on a
			// 1080x1920 or a 1920x1080 screen alike, W gets (1080, 1920) and H gets (1920, 1080).
			if( horizontalWidth < verticalWidth ) { // vertical
				bitmapThumbW = ThumbnailDecoder.decodeScaled(movie, horizontalWidth, verticalWidth, 0L);
				bitmapThumbH = ThumbnailDecoder.decodeScaled(movie, verticalWidth, horizontalWidth, 0L);
			}else{
				bitmapThumbW = ThumbnailDecoder.decodeScaled(movie, verticalWidth, horizontalWidth, 0L);
				bitmapThumbH = ThumbnailDecoder.decodeScaled(movie, horizontalWidth, verticalWidth, 0L);
			}
			
			FileOutputStream fosThumbW = null;
			FileOutputStream fosThumbH = null;
			try {
				fosThumbW = new FileOutputStream(new File(getThumbnailWPath()));
				fosThumbH = new FileOutputStream(new File(getThumbnailHPath()));

				// A null bitmap from decodeScaled throws here and lands in the catch, leaving
				// result false.
				bitmapThumbW.compress(Bitmap.CompressFormat.PNG, 100, fosThumbW);
				bitmapThumbH.compress(Bitmap.CompressFormat.PNG, 100, fosThumbH);

				// The PNG files are already written by this point, so they can stay on disk even
				// when this check yields false.
				if (bitmapThumbW.getWidth() > 0 && bitmapThumbW.getHeight() > 0 && bitmapThumbH.getWidth() > 0
						&& bitmapThumbH.getHeight() > 0) {
					result = true;
				}

			} catch (Exception e) {
				Logger.error(e);
			} finally {
				// This runs even if opening the second stream or compressing fails, so neither
				// stream is left open.
				AdFormatUtil.closeQuietly(fosThumbW);
				AdFormatUtil.closeQuietly(fosThumbH);
			}
		}

		return result;
	}

	public static File getMovieFile(MovieItem item 
							, String contentType, String contentId) throws MovieException{

		// A null item or an empty contentType or contentId is rejected before any file access.
		if (item == null || !AdFormatUtil.isNotEmpty(contentType)
        || !AdFormatUtil.isNotEmpty(contentId)) {
      throw new MovieException(MovieException.INVALID_PARAM);
    }

    contentType = contentType.toLowerCase();

    File result = null;
    File rootFile = new File(item.getMovieFiles().getMoviePath());
    if (rootFile.exists()) {
      result = rootFile;
    } else {
      throw new MovieException(MovieException.NOT_FOUND);
    }

    // touch the directory so it counts as recently used.
    File dirFile = new File(item.getMovieFiles().getRootDir());
    // This sets the directory's time to now, the value getLastModified later reports.
    dirFile.setLastModified(System.currentTimeMillis());

    return result;
	}
	
	/**
	 * public acessable method for getting a thumbnail.
	 * 
	 * @param item movie item.
	 * @param portrate true for the W thumbnail, false for the H thumbnail.
	 * @return bitmap, or null if not found.
	 */
	public static Bitmap loadThumbnail(MovieItem item, final boolean portrate) {

		if (item == null) {
			return null;
		}

		File thrFile = null;
		// true selects the W image and false the H image, both written by generateThumbnails.
		if (portrate) {
			thrFile = new File(item.getMovieFiles().getThumbnailWPath());
		} else {
			thrFile = new File(item.getMovieFiles().getThumbnailHPath());
		}

		Bitmap bitmap = null;
		// A missing file, a read error or an undecodable image all end in a null return.
		if (thrFile.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(thrFile);
				bitmap = BitmapFactory.decodeStream(fis);
			} // end: try
			catch (Exception e) {
				Logger.error(e);
			} finally {
				AdFormatUtil.closeQuietly(fis);
			}
		} // end: if ( thrFile.exists() )

		return bitmap;
	}
}
