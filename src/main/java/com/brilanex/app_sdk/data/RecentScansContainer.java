/*
 * Process-wide list of recently scanned markers plus a last-viewed index, saved with
 * PersistentObject's Java serialization to a file named after the class. getInstance creates the
 * singleton and loads it from disk, and copy then installs the stored list or a fresh empty one.
 * New markers go to the front with duplicates removed. clear and replace save immediately, while
 * add and setLastViewed only change memory until save is called.
 */
package com.brilanex.app_sdk.data;

import androidx.annotation.NonNull;

import com.brilanex.app_sdk.data.cms_objects.AppPlugMarker;

import java.io.Serializable;
import java.util.LinkedList;

public class RecentScansContainer extends PersistentObject<RecentScansContainer>
{
	public static final long serialVersionUID = -8660598418200674683L;
	/**
	 * Static fields are not serialized, so saving stores only the list and index.
	 */
	public static RecentScansContainer mInstance;
	public LinkedList<RecentScansAppPlugMarker> mList;
	public int mLastViewed = 0;

	/**
	 * The first call loads from disk on the calling thread through GlobalData's context, so it
	 * throws if GlobalData is not initialized.
	 */
	public static RecentScansContainer getInstance()
	{
		if (mInstance == null)
		{
			mInstance = new RecentScansContainer();
			mInstance.init();
		}

		return mInstance;
	}

	private void init()
	{
		mInstance.load();
	}

	/**
	 * Removes the first equal entry, pushes the marker to the front and points mLastViewed at it
	 * (index 0). Nothing is saved here.
	 */
	public synchronized void add(RecentScansAppPlugMarker marker)
	{
		remove(marker);
		mList.addFirst(marker);
		mLastViewed = 0;
	}

	public synchronized void clear()
	{
		mList.clear();
		mLastViewed = 0;
		save();
	}

	@Override
	public synchronized void copy(RecentScansContainer instance)
	{
		// Null means there was no file or reading it failed, so an empty list replaces whatever
		// was there.
		if (instance == null)
		{
			mList = new LinkedList<RecentScansAppPlugMarker>();
			mLastViewed = 0;
		}
		else
		{
			mList = instance.mList;
			mLastViewed = instance.mLastViewed;
		}
	}

	public synchronized RecentScansAppPlugMarker get(int index)
	{
		return mList.get(index);
	}

	/**
	 * Case-insensitive match on AppPlugMarkerID, first hit wins, null when none. A null markerID
	 * throws, because equalsIgnoreCase is called on it.
	 */
	public synchronized RecentScansAppPlugMarker getByID(String markerID)
	{
		RecentScansAppPlugMarker returnedMarker = null;
		for (RecentScansAppPlugMarker currentMarker : mList)
		{
			if (markerID.equalsIgnoreCase(currentMarker.AppPlugMarkerID))
			{
				returnedMarker = currentMarker;
				break;
			}
		}

		return returnedMarker;
	}

	/**
	 * Same search as getByID, but on MarkerID.
	 */
	public synchronized RecentScansAppPlugMarker getByMarkerID(String markerID)
	{
		RecentScansAppPlugMarker returnedMarker = null;
		for (RecentScansAppPlugMarker currentMarker : mList)
		{
			if (markerID.equalsIgnoreCase(currentMarker.MarkerID))
			{
				returnedMarker = currentMarker;
				break;
			}
		}

		return returnedMarker;
	}

	public synchronized int getLastViewed()
	{
		// An index at or past the end is reset to 0 and kept. For an empty list it returns 0 even
		// though there is no element there.
		if (mLastViewed >= mList.size())
			mLastViewed = 0;

		return mLastViewed;
	}

	public synchronized boolean isEmpty()
	{
		return mList.size() == 0;
	}

	/**
	 * Removes at most one entry, the first whose equals accepts the marker. No save.
	 */
	public synchronized void remove(RecentScansAppPlugMarker marker)
	{
		int numberOfItems = mList.size();

		for (int i = 0; i < numberOfItems; i++)
		{
			RecentScansAppPlugMarker markerFromContainer = mList.get(i);
			if (markerFromContainer.equals(marker))
			{
				mList.remove(i);
				break;
			}
		}
	}

	/**
	 * Swaps the first equal entry for the new marker at the same position. It saves even when
	 * nothing matched.
	 */
	public synchronized void replace(RecentScansAppPlugMarker marker)
	{
		int numberOfItems = mList.size();

		for (int i = 0; i < numberOfItems; i++)
		{
			RecentScansAppPlugMarker markerFromContainer = mList.get(i);
			if (markerFromContainer.equals(marker))
			{
				mList.remove(i);
				mList.add(i, marker);
				break;
			}
		}

		save();
	}

	public synchronized void setLastViewed(int position)
	{
		// Positions at or past the end become 0; position 5 with 3 items stores 0.
		mLastViewed = (position >= mList.size()) ? 0 : position;
	}

	public synchronized int size()
	{
		return mList.size();
	}

	/**
	 * A marker that also carries UpdatedMarker, a second AppPlugMarker reference.
	 */
	public static class RecentScansAppPlugMarker extends AppPlugMarker implements Serializable
	{
		public AppPlugMarker UpdatedMarker;

		public RecentScansAppPlugMarker(@NonNull AppPlugMarker marker)
		{
			// Fills the inherited fields from the given marker through AppPlugMarker's copy.
			copy(marker);
		}
	}
}
