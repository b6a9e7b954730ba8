package com.brilanex.app_sdk.data;

import android.content.Context;

import com.brilanex.app_sdk.loggers.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Calendar;

/**
 * Stores the whole object graph, this object and subclass fields, by Java serialization to a file.
 * The default location is filesDir/ClassName.
 */
public abstract class PersistentObject<T> implements Serializable
{
	/**
	 * TAG, mName and mDir are not transient and are written into the file too.
	 */
	public String                TAG           = this.getClass().getSimpleName();
	public        String         mName         = null;
	public        String         mDir          = null;
	/**
	 * The last millisecond at which the object was successfully saved to the disk.
	 * Also restored from the stored object by load.
	 */
	public        long           mSavedTimestamp = 0;

	/**
	 * load calls this with null when no file exists or reading fails, so implementations must
	 * handle null.
	 */
	public abstract void copy(T instance);

	/**
	 * Default constructor, the file will be saved into GlobalData.getInstance().context.getFilesDir()
	 * with a name that is as the class name.
	 */
	public PersistentObject()
	{
		this(null);
	}

	/**
	 * Constructs the object with a file name.
	 * The file will be saved into GlobalData.getInstance().context.getFilesDir()
	 *
	 * @param fileNameOrPath The file name. If fileNameOrPath is null, the class name
	 *                       will be used
	 */
	public PersistentObject(String fileNameOrPath)
	{
		this(fileNameOrPath, null);
	}

	/**
	 * Constructs the object with a file name and a file dir.
	 * The file name is joined to the file dir.
	 *
	 * @param fileNameOrPath The file name. If fileNameOrPath is null, the class name
	 *                       will be used
	 * @param fileDir        The directory of the file. If fileDir is null,
	 *                       the context's getFilesDir() will be used.
	 *
	 * @see #PersistentObject(String fileNameOrPath)
	 */
	public PersistentObject(String fileNameOrPath, String fileDir)
	{
		mName = fileNameOrPath;
		mDir = fileDir;
	}

	public boolean deleteFile(Context c)
	{
		File itemFile = getFile(c);

		try
		{
			if (itemFile.exists())
				itemFile.delete();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// True means the file still exists, that is, deletion failed.
		return itemFile.exists();
	}

	public File getDir(Context c)
	{
		return new File(getFileDir(c));
	}

	public File getFile()
	{
		return getFile(GlobalData.getInstance().getContext());
	}

	public File getFile(Context c)
	{
		return new File(getFileDir(c) + File.separator + getFileName());
	}

	public String getFileDir(Context c)
	{
		return (mDir == null) ? c.getFilesDir().toString() : mDir;
	}

	public String getFileName()
	{
		return (mName == null) ? this.getClass().getSimpleName() : mName;
	}

	/**
	 * returns the saved timestamp
	 *
	 * @return The last millisecond at which the object was successfully saved to the disk
	 */
	public long getSavedTimestamp()
	{
		return mSavedTimestamp;
	}

	public synchronized void load()
	{
		load(GlobalData.getInstance().context);
	}

	@SuppressWarnings("unchecked")
	public synchronized void load(Context c)
	{
		PersistentObject<T> o = null;
		ObjectInputStream in  = null;
		FileInputStream fin = null;
		try
		{
			File fl = getFile(c);
			if (fl.exists())
			{
				fin = new FileInputStream(fl);
				in = new ObjectInputStream(fin);

				o = (PersistentObject<T>) in.readObject();
			}
		}
		catch (Exception ex)
		{
			Log.error(TAG, "Error loading PersistentObject<T>", ex);
			ex.printStackTrace();
		}
		finally
		{
			if (in != null || fin != null)
			{
				try
				{
					(in != null ? in : fin).close();
				}
				catch (Exception e)
				{
				}
			}
		}

		// Only the timestamp is taken here. All other state comes through copy.
		if (o != null)
			mSavedTimestamp = o.getSavedTimestamp();

		copy((T) o);
	}

	public synchronized boolean save()
	{
		return save(GlobalData.getInstance().context);
	}

	public synchronized boolean save(Context c)
	{
		FileOutputStream fout         = null;
		ObjectOutputStream out        = null;
		boolean           bResultCode = false;

		try
		{
			File fl = getFile(c);
			// The old file is deleted before writing, so a failed write leaves no file rather than
			// the previous contents.
			if (fl.exists())
				fl.delete();

			fout = new FileOutputStream(fl);
			out = new ObjectOutputStream(fout);

			out.writeObject(this);
			out.flush();
			out.close();
			bResultCode = true;
			// Set after writeObject, so the file holds the previous save's timestamp. A later load
			// restores that older value.
			mSavedTimestamp = Calendar.getInstance().getTimeInMillis();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (out != null)
			{
				try
				{
					out.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		return bResultCode;
	}

	/**
	 * Save the file to disk in the background
	 */
	public synchronized void saveInBackground()
	{
		// Returns at once and discards the result. The Runnable's synchronized locks the Runnable,
		// but save(Context) still locks this object, so saves do not overlap.
		new Thread(new Runnable()
		{
			@Override
			public synchronized void run()
			{
				save(GlobalData.getInstance().context);
			}
		}).start();
	}

	public void setFileDir(String pFileDir)
	{
		mDir = pFileDir;
	}
}
