/*
 * Shows a grid or list of photos bundled as app assets, opens a detail screen when one is tapped,
 * and offers a long-press menu to set a photo as wallpaper or share it. onCreate sizes the
 * thumbnails from the display and attaches PhotoAdapter, whose view holders send taps to
 * onPhotoClick and build the context menu. In that menu the group id picks the action and the item
 * id carries the adapter position. A wallpaper request goes through a storage-permission check
 * that parks the position in pendingPosition, so onRequestPermissionsResult can resume it.
 * setAsWallpaper either streams the asset straight into WallpaperManager or copies it to public
 * storage through buildWallpaperUri and offers a "set as" chooser. wallpaperPending is shared with
 * WallpaperReceiver, which shows one success toast after a direct set.
 */
package com.Galrovo.songs.safouanee;

import android.Manifest;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Gallery211215 extends AndromoActivity implements OnPhotoClickListener
{
	private static final boolean shareEnabled = true;
	/**
	 * Evaluated once when the class loads, so it stays fixed for the life of the process; the
	 * static PhotoViewHolder reads it too, to decide whether to show the menu items.
	 */
	private static final boolean wallpaperEnabled = !DeviceUtils.isWallpaperUnsupported();
	private final static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

	/**
	 * -1 means not computed yet; onCreate fills it from ScreenColumns.compute on the first run
	 * only.
	 */
	int adSlotId = -1;
	/**
	 * Set to 2 just before asking for storage permission and read by the rationale dialog's OK
	 * handler; it must equal the case 2 label in onRequestPermissionsResult, or the granted result
	 * is never handled.
	 */
	int permissionRequestCode;

	private int pendingIndex = -1;
	/**
	 * True only while a direct WallpaperManager set is in progress, so the receiver toasts for
	 * that set and not for wallpaper changes made elsewhere.
	 */
	private boolean wallpaperPending = false;
	/**
	 * Adapter position of the photo that waits for the permission answer before it is set as
	 * wallpaper.
	 */
	private int pendingPosition;
	private final BroadcastReceiver wallpaperReceiver = new WallpaperReceiver();
	
	private int thumbnailSize = 0; // Pixels
	private int spanCount     = 0; // Columns
	private int layoutMode    = 1; // 0: list, 1: grid

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle Methods

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		IntentFilter filter = new IntentFilter(Intent.ACTION_WALLPAPER_CHANGED);
		// Registered here and unregistered in onDestroy, so the two calls stay paired over the
		// activity's lifetime.
		registerReceiver(wallpaperReceiver, filter);
		
		if (adSlotId == -1)
		{
			adSlotId = ScreenColumns.compute(this);
		}

		setToolbarTitle(R.string.Gallery211215_activity_title);

		recyclerView = findViewById(R.id.recycler);
		
		if (recyclerView != null)
		{
			// Compute the layout measures

			WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			// Starts from a third of the shorter side. Example: a 1080x1920 portrait display gives
			// min(360, 640) = 360.
			thumbnailSize = Math.min(display.getWidth()/3, display.getHeight()/3);
			spanCount = display.getWidth() / thumbnailSize; // Integer division, with truncation

			// Rounds the column count up when the width is not an exact multiple. Example: at
			// 1920x1080 the size is 360 and 1920/360 truncates to 5, but 5 < 5.33, so spanCount
			// becomes 6.
			if (spanCount < (((double) display.getWidth() / thumbnailSize)))
			{
				spanCount += 1;
			}
			
			// Shares the full width evenly among the columns: 1920/6 = 320 px in the landscape
			// example, and 1080/3 stays 360 in portrait.
			thumbnailSize = display.getWidth() / spanCount;
			
			// Build the adapter...
			
			recyclerView.setHasFixedSize(true);
			
			// Setup a LayoutManager
	
	        switch (layoutMode)
	        {
                // default shares case 0, so any layoutMode other than 1 gets a vertical list.
                default:
       			case 0: layoutManager = new LinearLayoutManager(this); break;
                case 1: layoutManager = new GridLayoutManager(this, spanCount); break;
	        }

            recyclerView.setLayoutManager(layoutManager);
			
			// Needs thumbnailSize computed above. The activity is passed as the click listener, so
			// taps reach onPhotoClick.
			adapter = new PhotoAdapter(this, thumbnailSize, this);
	
			// Add spacing between the grid items
			
			if (layoutMode == 1)
			{
                // Spacing applies only to the grid; the list layout gets no decoration.
                recyclerView.addItemDecoration(new GridSpacingDecoration(this, 4.0F));
			}
			
			recyclerView.setAdapter(adapter);
		}

		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	protected RecyclerView recyclerView; // Reference to the RecyclerView, initialized in onCreate

	protected RecyclerView.LayoutManager layoutManager;   // The LayoutManager attached to the RecyclerView
	
	PhotoAdapter adapter;

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Skipping this would leak the receiver registered in onCreate.
        unregisterReceiver(wallpaperReceiver);
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Option Menu

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Wallpaper

	private Uri buildWallpaperUri(int position, boolean isWallpaper)
	{
		String photoPath = photoPath(position);
		
		if (photoPath != "")
		{
			Uri oldUri = Uri.parse(photoPath);
			
			if (oldUri != null)
			{
				String lastPathSegment = oldUri.getLastPathSegment();
				// The extension keeps its dot, e.g. "beach.png" gives ".png"; it becomes the
				// postfix of the new file name.
				String extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
				String name = lastPathSegment;
				
				if (isWallpaper)
				{
					if ((lastPathSegment != null) && (!"".equals(lastPathSegment)))
					{
						extension = lastPathSegment.substring(lastPathSegment.lastIndexOf("."));
					}
					else
					{
						extension = ".jpg";
					}
					
					// Wallpaper copies are named wallpaper.ext, wallpaper1.ext and so on, no
					// matter what the source file is called.
					name = "wallpaper";
				}
				else if ((lastPathSegment == null) || ("".equals(lastPathSegment)))
				{
					name = "image";
					extension = ".jpg";
				}
				
				// Pick an appropriate Pictures Directory from available storage devices
				File picDir = null;
				// API 8 added getExternalStoragePublicDirectory; older devices build the same
				// Pictures path by hand.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) //8
				{
					picDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), File.separator + "Galrovo songs");
				}
				else // Pre FROYO
				{
					picDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Pictures" + File.separator + "Galrovo songs");
				}
				
				// Create the targeted directory
				
				if (!picDir.exists())
				{
					picDir.mkdirs();
				}
				
				// Enumerate the unique targeted file URI
				
				String file = picDir.getAbsolutePath();
				
				if (file != null)
				{
					// Picks the first free name in the folder, so an earlier copy is never
					// overwritten.
					file = uniqueFileUri(file, name, extension);
				}
				
				Uri newUri = null;
				
				if (file != null)
				{
					newUri = Uri.parse(file);
				}
				
				File photoFile = null;
				
				if (newUri != null)
				{
					photoFile = new File(newUri.getPath());
				}
				
				// Open the asset input stream...
				
				if (photoFile != null)
				{
					try
					{
						AssetFileDescriptor assetFileDescriptor;
						
						// AssetManager.openFd throws an IOException (FileNotFoundException) for an
						// asset stored compressed in the APK; the catch below handles that like
						// any other copy failure.
						assetFileDescriptor = getResources().getAssets().openFd(photoPath);
	
						// Open the output file stream...
						copyAssetToFile(assetFileDescriptor, photoFile);

						// Asks the scanner to add the file to MediaStore. sendBroadcast returns at
						// once, so the MediaStore query in setAsWallpaper may still miss the file
						// and fall back to inserting a row.
						sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, newUri));

						return newUri;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						photoFile.delete();
					}
				}

				// Also reached after a failed copy, whose partial file is deleted. The caller then
				// gets the target URI of a missing file, so setAsWallpaper checks image.exists()
				// before inserting it.
				return newUri;
			}
		}
		
		return null;
	}
	
	private static String uniqueFileUri(String dirPath, String prefix, String postfix)
	{
		int i = 0;
		
		String fileName = prefix + postfix;
		
		File file = new File(dirPath, fileName);
		while (file.exists())
		{
			i++;
			fileName = prefix + i + postfix;
			file = new File(dirPath, fileName);
		}
		
		return "file://" + dirPath + File.separator + fileName;
	}

	/**
	 * Copies in 8 KB chunks until read returns -1. Errors are logged and rethrown so
	 * buildWallpaperUri can delete the partial file.
	 */
	private static void copyAssetToFile(AssetFileDescriptor assetFileDescriptor, File file) throws IOException
	{
		int bufferSize = 8 * 1024; // Buffer size

		InputStream is = null;
		OutputStream os = null;

		try
		{
			byte[] buffer = new byte[bufferSize];
			is = new BufferedInputStream(assetFileDescriptor.createInputStream());
			os = new BufferedOutputStream(new FileOutputStream(file));

			int count = 0;
			while ((count = is.read(buffer)) != -1)
			{
				os.write(buffer, 0, count);
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			try
			{
				if (is != null)
				{
					is.close();
				}

				if (os != null)
				{
					// Closing the BufferedOutputStream flushes its last buffered chunk; without
					// the close the file could end short.
					os.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
				throw e;
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// Data

	private final class WallpaperReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Toasts only for a set this activity started, then clears the flag so one set gives
			// one toast.
			if (wallpaperPending)
			{
				Toast.makeText(context, R.string.wallpaper_set_successfully, Toast.LENGTH_LONG).show();

				wallpaperPending = false;
			}
		}
	}

	/**
	 * Reads the string array on every call and prefixes the asset folder. An empty entry yields ""
	 * and callers skip it; position must be within the array's bounds.
	 */
	private String photoPath(int position)
	{
		String[] photoFiles = getResources().getStringArray(R.array.Gallery211215_photo_files);
		
		if (!"".equals(photoFiles[position]))
		{
			return "Gallery211215/gallery_1012884_833090_211215/" + photoFiles[position];
		}
		else
		{
			return "";
		}
	}
	
	private void setAsWallpaper(int position)
	{
		if (wallpaperEnabled)
		{
			// Pre GINGERBREAD versions without the chooser set the wallpaper directly

			if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) && (!WallpaperHelper.hasWallpaperChooser()))
			{
				String photoPath = photoPath(position);

				if (photoPath != "")
				{
					try
					{
						// Raised before setStream so the flag is already true when the
						// wallpaper-changed broadcast arrives.
						wallpaperPending = true;

						InputStream stream = getResources().getAssets().open(photoPath);

						WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
						wallpaperManager.setStream(stream);
						stream.close();

						getActivityTitleForAnalytics();
					}
					catch (IOException e)
					{
						wallpaperPending = false;

						// Failed to set wallpaper.
						Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
					}
				}

				// Ends this path so a direct set never also opens the chooser.
				return;
			}

			// Otherwise offer the "set as" chooser

			if (wallpaperEnabled)
			{
				String photoPath = photoPath(position);
				if (photoPath != "")
				{
					// wallpaperEnabled is true here, so the copy is named "wallpaper".
					Uri uri = buildWallpaperUri(position, wallpaperEnabled);
					File image = new File(uri.getPath());

					Uri uriToImage = null;

					// Looks for an existing MediaStore row whose DATA column equals the copy's
					// absolute path; if the scanner has indexed it, its id is reused and no
					// duplicate row is inserted.
					Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
							new String[] { MediaStore.Images.ImageColumns._ID }, MediaStore.Images.ImageColumns.DATA + "=? ", new String[] { image.getAbsolutePath() }, null);

					if ((cursor != null) && cursor.moveToFirst())
					{
						int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Images.ImageColumns._ID));
						// Builds a content URI from the row id; for id 42 this is the external
						// images URI with "/42" appended.
						uriToImage = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(id));
					}
					else
					{
						if (image.exists())
						{
							ContentValues values = new ContentValues();

							values.put(MediaStore.Images.ImageColumns.DATA, image.getAbsolutePath());

							// Inserting a row with only the path gives other apps a content URI
							// for the copy.
							uriToImage = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
						}
					}

					if (cursor != null)
					{
						cursor.close();
					}

					if (uriToImage != null)
					{
						// ACTION_ATTACH_DATA with an image type lists the apps that can use the
						// picture, such as wallpaper setters.
						Intent intent = new Intent(Intent.ACTION_ATTACH_DATA);
						intent.setDataAndType(uriToImage, "image/*");
						intent.putExtra("mimeType", "image/*");
						// Grant the receiving activity read and write access to the image
						intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
								| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

						Intent chooserIntent = Intent.createChooser(intent, getString(R.string.set_as_chooser_title));
						// Starts the chooser as a new task.
						chooserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						getActivityTitleForAnalytics();

						try
						{
							startActivity(chooserIntent);
						}
						catch (ActivityNotFoundException e1)
						{
							// Reached when nothing can handle the chooser. In safe mode
							// WallpaperHelper handles it; otherwise this falls back to the same
							// direct WallpaperManager set used on old devices.
							if (WallpaperHelper.isSafeMode())
							{
								WallpaperHelper.handleMissingChooser(this);
							}
							else
							{
								try
								{
									if (photoPath != "")
									{
										try
										{
											wallpaperPending = true;

											InputStream stream = getResources().getAssets().open(photoPath);

											WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
											wallpaperManager.setStream(stream);
											stream.close();

											getActivityTitleForAnalytics();
										}
										catch (IOException e2)
										{
											wallpaperPending = false;

											// Failed to set wallpaper.
											Toast.makeText(this, R.string.failed_to_set_wallpaper, Toast.LENGTH_LONG).show();
										}
									}
								}
								catch (NullPointerException e3)
								{

								}
							}
						}
					}
				}
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 2:
			{
				// An empty grantResults counts as a denial, as does a refusal; either way the
				// pending wallpaper request is dropped without a message.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsWallpaper(pendingPosition);
				}

				return;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// onCreateContextMenu stores the adapter position as the item id, and the group id selects
		// the action: 1 is wallpaper, 3 is share, and 2 is consumed with no action.
		int position = item.getItemId();

		// getAdapterPosition returns NO_POSITION for a holder that has no bound position.
		if (position != RecyclerView.NO_POSITION)
		{
			switch (item.getGroupId())
			{
				case 1:
					if (wallpaperEnabled)
					{
						// Stored before any permission prompt, so both the dialog button and
						// onRequestPermissionsResult can finish the request later.
						permissionRequestCode = 2;
						pendingPosition = position;

						if (ContextCompat.checkSelfPermission(Gallery211215.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
						{
							// After an earlier refusal, a rationale dialog is shown first; only
							// its OK button requests the permission, and Cancel drops the request.
							if (ActivityCompat.shouldShowRequestPermissionRationale(Gallery211215.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
							{
								String message = getString(R.string.file_save_permission_request);
								DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
								{
									@Override
									public void onClick(DialogInterface dialog, int which)
									{
										switch (which)
										{
											case DialogInterface.BUTTON_POSITIVE:
											{
												ActivityCompat.requestPermissions(Gallery211215.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);

												break;
											}

											case DialogInterface.BUTTON_NEGATIVE:
												break;

											default:
												break;
										}
									}
								};

								new android.support.v7.app.AlertDialog.Builder(Gallery211215.this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).create().show();
							}
							else
							{
								ActivityCompat.requestPermissions(Gallery211215.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 2);
							}

							// The menu event is consumed now; the wallpaper is set later from
							// onRequestPermissionsResult if permission is granted.
							return true;
						}

						// Permission is already held, so the wallpaper is set right away.
						setAsWallpaper(pendingPosition);
					}

					return true;

				case 2:
					return true;

				case 3:
					if (shareEnabled)
					{
						Intent shareIntent = null;

						Intent sendIntent = new Intent(Intent.ACTION_SEND);
						// The MIME type is always image/jpeg, whatever the file's extension.
						sendIntent.setType("image/jpeg");

						String photoPath = photoPath(position);

						if (photoPath != "")
						{
							// Shares a content URI under the app's provider authority with the
							// asset path appended, so the receiving app reads the asset without a
							// copy in storage.
							sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("content://com.Galrovo.songs.safouanee.provider.FileAssetProvider/" + photoPath));
							shareIntent = Intent.createChooser(sendIntent, getString(R.string.share_using));
						}

						if (shareIntent != null)
						{
							startActivity(shareIntent);
						}

						return true;
					}
					else
					{
						return true;
					}

				default:
					return super.onContextItemSelected(item);
			}
		}

		return super.onContextItemSelected(item);
	}

    @Override
    public final void onPhotoClick(int position)
    {
        // Loads the detail activity by class name and passes the tapped position as
        // "index_position". If the class cannot be found, the exception is swallowed and the tap
        // does nothing.
        Intent photoIntent = null;

        try
        {
            photoIntent = new Intent(this, Class.forName("com.Galrovo.songs.safouanee.Gallery211215_Content"));
            // CLEAR_TOP means that if the detail activity is already in the task, the activities
            // above it are closed and it comes to the front instead of a new copy being stacked.
            photoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            photoIntent.putExtra("index_position", position);
            ActivityLauncher.launch(this, photoIntent);

        }
        catch (ClassNotFoundException e1) {}
    }

    //////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// AndromoActivity

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared static helper whether this activity has a parent under the "material"
		// style.
		return activityHelper.hasParent(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.photo_index_main);
	}

	/**
	 * Get the title of the current activity for Analytics
	 * 
	 * @return : activity title
	 */
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Gallery211215_activity_title);
	}

	/**
	 * Get the type of the current activity for Analytics
	 * 
	 * @return : activity type
	 */
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Photo Index";
	}
	
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	/**
	 * Delayed ads loading
	 */
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Loads the ad into the same layout as onCreate, for the case where loading was deferred.
		AdLoader.load(this, findViewById(R.id.contentAdLayout));
	}

	/**
	 * Binds one thumbnail per entry of the photo_index_files array. The activity's photoPath reads
	 * photo_files with the same position, so the two arrays must line up entry for entry.
	 */
	public final static class PhotoAdapter extends RecyclerView.Adapter
	{
        private final LayoutInflater inflater;
        private OnPhotoClickListener listener = null;
        private int thumbnailSize;
        private ThumbnailLoader imageLoader = null;

        int photoFilesResId = R.array.Gallery211215_photo_index_files;

        String[] photoFiles;

		Resources resources;
		
		@Override
		public int getItemCount()
		{
			return photoFiles.length;
		}
		
		public PhotoAdapter(Context context, int thumbnailSize, OnPhotoClickListener clickListener)
		{
			inflater = LayoutInflater.from(context);
			imageLoader = ThumbnailLoader.getInstance(context);
			resources = context.getResources();
			// The array is read once here, so getItemCount stays fixed for the adapter's life.
			photoFiles = resources.getStringArray(photoFilesResId);
            this.thumbnailSize = thumbnailSize;
            this.listener = clickListener;
		}

		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
		{
			PhotoViewHolder photoViewHolder = (PhotoViewHolder) holder;
            
			// A holder whose layout has no thumbnail view is left unbound.
			if ((photoViewHolder != null) && (photoViewHolder.thumbnail != null))
			{
				// Request the thumbnail loading
				
                String photoPath = "Gallery211215/gallery_1012884_833090_211215/" + photoFiles[position];
				// Built from the same folder prefix as photoPath, but with the file name taken
				// from the index array.
				ThumbnailRequest thumbnailRequest = new ThumbnailRequest(photoViewHolder.thumbnail, photoPath);
				
				// Tag the view with the requested path until the loader finishes its task
				photoViewHolder.thumbnail.setTag(photoPath);
				
				BitmapDrawable drawable = imageLoader.loadDrawable(photoPath, thumbnailRequest); // Get the cached Bitmap or ask the Loader to load a new one
                
                if (drawable != null)
                {
                    photoViewHolder.thumbnail.setImageDrawable(drawable);
                    // A cached drawable is shown at once, and the tag is cleared because no load
                    // is pending for this view.
                    photoViewHolder.thumbnail.setTag(null);
                }
			}
		}
		
		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
		{
			// Uses the parent's context so the inflated row picks up its theme.
			View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.index_grid_entry, parent, false);

			// Every holder gets the same size and listener, which were fixed when the adapter was
			// built.
			PhotoViewHolder viewHolder = new PhotoViewHolder(view, thumbnailSize, listener);
			
			return viewHolder;
		}

		public static final class PhotoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener
		{
			ImageView thumbnail = null;

            private OnPhotoClickListener listener;

            /**
             * Wires taps and long-press menus on the whole row; the menu listener is attached only
             * when at least one menu action is enabled.
             */
            public PhotoViewHolder(View itemView, int thumbnailSize, OnPhotoClickListener clickListener)
			{
				super(itemView);

				listener = clickListener;

                itemView.setOnClickListener(this);

                if ((wallpaperEnabled) || (shareEnabled))
                {
                    itemView.setOnCreateContextMenuListener(this);
                }

				thumbnail = itemView.findViewById(R.id.thumbnail);
				
				// Size the thumbnail ImageView
				
				if (thumbnail != null) // Recalculate the thumbnail's dimension, according to the available screen estate
				{
					// Makes the thumbnail a square of thumbnailSize pixels, so the grid columns
					// fill the screen width computed in onCreate.
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(thumbnailSize, thumbnailSize);
					
					thumbnail.setLayoutParams(params);
				}
			}

            @Override
            public void onClick(View view)
            {
                if (listener != null)
                {
                    // getAdapterPosition returns NO_POSITION (-1) for a holder with no bound
                    // position, and that value is passed to onPhotoClick unchanged.
                    int position = getAdapterPosition();

                    listener.onPhotoClick(position);
                }
            }

			/**
			 * Builds the context menu with the wallpaper and share actions.
			 * 
			 * @param view The View the menu is built for.
			 * @param menuInfo Menu details provided by the system.
			 */

			@Override
			public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
			{
				// The position is stored as each item's id, and onContextItemSelected checks it
				// against NO_POSITION before acting.
				int position = getAdapterPosition();

				menu.setHeaderTitle(R.string.photo_context_menu_title);

				if (wallpaperEnabled)
				{
					// Group 1 must match the wallpaper case in onContextItemSelected, and group 3
					// below must match the share case.
					menu.add(1, position, 0, R.string.photo_context_menu_wallpaper);
				}

				if (shareEnabled)
				{
					menu.add(3, position, 0, R.string.photo_context_menu_share);
				}
			}
		}
	}
}
