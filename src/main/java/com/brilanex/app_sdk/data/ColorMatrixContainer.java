/*
 * Keeps a list of named 4x4 colour matrices and one active matrix, persisted through
 * PreferencesObject under the SettingsHelper.PREFERENCES_NAME preferences file. add, both remove
 * methods and setActiveColorMatrix each write the whole container back through save as soon as
 * they change it. On load, copy keeps the built-in default unless the stored list is non-empty or
 * the stored active matrix is non-null. ColorMatrix moves a name and sixteen values between a
 * float[][] and a layout that has a name text view and a grid of four rows of four text views.
 */
package com.brilanex.app_sdk.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brilanex.app_sdk.R;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Keeps the colour matrices as Gson JSON in the "Brilanex_preferences" shared preferences. A new
 * container holds one default matrix, which is also the active one.
 */
public class ColorMatrixContainer extends PreferencesObject<ColorMatrixContainer> implements Serializable
{
	public static final long serialVersionUID = -3523677282074963142L;
	public ArrayList<ColorMatrix> mColorMatrixArray = new ArrayList<ColorMatrix>();
	public ColorMatrix mActiveColorMatrix;

	public ColorMatrixContainer()
	{
		// Only the preferences name is given, so getKeyName falls back to the class simple name as
		// the key.
		super(SettingsHelper.PREFERENCES_NAME);
		// The active matrix and list element 0 start as the same object, so fromView on one
		// changes the other until a load replaces either.
		mActiveColorMatrix = new ColorMatrix();
		mColorMatrixArray.add(mActiveColorMatrix);
	}

	/**
	 * Moves a matrix to the front. remove drops the first entry with the same name and values and
	 * saves, then the insert at index 0 saves again. A matrix not yet in the list is simply
	 * prepended.
	 */
	public void add(ColorMatrix colorMatrix)
	{
		remove(colorMatrix);
		mColorMatrixArray.add(0, colorMatrix);
		save();
	}

	@Override
	public void copy(ColorMatrixContainer instance)
	{
		// load passes null when nothing is stored or the JSON fails to parse, which leaves the
		// constructor's default in place.
		if (instance == null)
			return;

		// The stored list object itself is taken over. An empty stored list is ignored, so the
		// container never ends up with zero matrices this way.
		if (instance.mColorMatrixArray != null && !instance.mColorMatrixArray.isEmpty())
			mColorMatrixArray = instance.mColorMatrixArray;

		if (instance.mActiveColorMatrix != null)
			mActiveColorMatrix = instance.mActiveColorMatrix;
	}

	public ColorMatrix get(int index)
	{
		return mColorMatrixArray.get(index);
	}

	public ColorMatrix getActiveColorMatrix()
	{
		return mActiveColorMatrix;
	}

	/**
	 * An index out of range throws from ArrayList.remove before anything is saved.
	 */
	public ColorMatrix remove(int index)
	{
		ColorMatrix colorMatrix = mColorMatrixArray.remove(index);
		save();

		return colorMatrix;
	}

	/**
	 * Matches with ColorMatrix.equals(ColorMatrix), meaning same name and same sixteen values.
	 * Only the first match is removed. With no match it returns null and does not save.
	 */
	public ColorMatrix remove(ColorMatrix colorMatrix)
	{
		for (int i = 0; i < mColorMatrixArray.size(); i++)
		{
			if (mColorMatrixArray.get(i).equals(colorMatrix))
				return remove(i);
		}

		return null;
	}

	/**
	 * Does not add the matrix to the list; the active matrix is stored as its own field.
	 */
	public void setActiveColorMatrix(ColorMatrix colorMatrix)
	{
		mActiveColorMatrix = colorMatrix;
		save();
	}

	public int size()
	{
		return mColorMatrixArray.size();
	}

	public static class ColorMatrix implements Serializable
	{
		public static final long serialVersionUID = -6660525944698492490L;
		public static final String DefaultMatrixName = "All device generic CM";
		public static final String UnitMatrixName = "UnitMatrix";
		public static final float[][] DefaultMatrix;
		public static final float[][] UnitMatrix;
		/**
		 * Starts as a copy of DefaultMatrix, so fromView, which writes into mMatrix in place,
		 * leaves the default alone.
		 */
		public float[][] mMatrix = {DefaultMatrix[0].clone(), DefaultMatrix[1].clone(), DefaultMatrix[2].clone(), DefaultMatrix[3].clone()};
		public String    mName = DefaultMatrixName;

		/**
		 * Runs before any instance exists, so the mMatrix initializer can clone DefaultMatrix
		 * rows.
		 */
		static
		{
			// Identical to UnitMatrix except for the third row.
			DefaultMatrix = new float[][]{
					new float[]{1.f, 0.f, 0.f, 0.f},
					new float[]{0.f, 1.f, 0.f, 0.f},
					new float[]{-0.1f, -0.4f, 1.5f, 0.f},
					new float[]{0.f, 0.f, 0.f, 1.f}
			};

			UnitMatrix = new float[][]{
					new float[]{1.f, 0.f, 0.f, 0.f},
					new float[]{0.f, 1.f, 0.f, 0.f},
					new float[]{0.f, 0.f, 1.f, 0.f},
					new float[]{0.f, 0.f, 0.f, 1.f},
			};
		}

		public ColorMatrix()
		{
		}

		/**
		 * Keeps the caller's array by reference, so later fromView calls write into that array.
		 */
		public ColorMatrix(String name, float[][] matrix)
		{
			mMatrix = matrix;
			mName = name;
		}

		/**
		 * An overload, not an override of Object.equals, so collections calling equals(Object)
		 * still compare by identity. Values are compared with exact float inequality. The loops
		 * use this matrix's dimensions, and mName of the argument must not be null.
		 */
		public boolean equals(ColorMatrix matrix)
		{
			if (matrix != null && matrix.mName.equals(mName))
			{
				for (int i = 0; i < mMatrix.length; i++)
				{
					for (int j = 0; j < mMatrix[i].length; j++)
					{
						if (matrix.mMatrix[i][j] != mMatrix[i][j])
							return false;
					}
				}

				return true;
			}

			return false;
		}

		/**
		 * Reads the name, then parses the grid row by row into mMatrix. A parse or cast failure is
		 * caught and stops there, so earlier cells keep their new values and later cells keep
		 * their old ones. For example, text "abc" in cell [1][2] leaves [0][*], [1][0] and [1][1]
		 * updated and the rest unchanged.
		 */
		public void fromView(ViewGroup mainView)
		{
			mName = ((TextView) mainView.findViewById(R.id.name)).getText().toString();

			ViewGroup matrixGrid = (ViewGroup) mainView.findViewById(R.id.matrix);
			try
			{
				for (int i = 0; i < 4; i++)
				{
					ViewGroup row = ((ViewGroup) matrixGrid.getChildAt(i));
					for (int j = 0; j < 4; j++)
					{
						TextView view = (TextView) row.getChildAt(j);
						mMatrix[i][j] = Float.parseFloat(view.getText().toString());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}

		/**
		 * Flattens in row-major order, so with 4-wide rows element [i][j] lands at index 4*i+j;
		 * [2][1] goes to 9.
		 */
		public float[] getFloatMatrix()
		{
			float cm[] = new float[4 * 4];
			int x = 0;
			for (int i = 0; i < mMatrix.length; i++)
			{
				for (int j = 0; j < mMatrix[i].length; j++)
				{
					cm[x] = mMatrix[i][j];
					x++;
				}
			}

			return cm;
		}

		/**
		 * Each value is followed by ", ", then the final space of each row and of the whole string
		 * is deleted. The unit matrix gives "{ { 1.0, 0.0, 0.0, 0.0,}, ... { 0.0, 0.0, 0.0,
		 * 1.0,},}". An exception is caught and whatever was built so far is returned.
		 */
		public String getMatrixString()
		{
			StringBuilder sb = new StringBuilder(64);
			try
			{
				sb.append("{ ");

				for (int i = 0; i < 4; i++)
				{
					sb.append("{ ");
					for (int j = 0; j < 4; j++)
					{
						sb.append(mMatrix[i][j] + ", ");
					}

					sb.delete(sb.length() - 1, sb.length());
					sb.append("}, ");
				}

				sb.delete(sb.length() - 1, sb.length());
				sb.append("}");
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			return sb.toString();
		}

		public String getName()
		{
			return mName;
		}

		/**
		 * Replaces mMatrix with the given array by reference before filling a freshly inflated
		 * layout with no parent.
		 */
		public View getView(float[][] matrix, Context context)
		{
			mMatrix = matrix;

			LayoutInflater layoutInflater = LayoutInflater.from(context);
			View view = layoutInflater.inflate(R.layout.color_matrix, null);
			updateView(view);

			return view;
		}

		public void setName(String name)
		{
			mName = name;
		}

		/**
		 * The name is set outside the try, so a missing name view throws to the caller, while grid
		 * failures are only printed. Values are written with Float's string form, such as "1.5".
		 */
		public void updateView(View mainView)
		{
			((TextView) mainView.findViewById(R.id.name)).setText(mName);

			try
			{
				ViewGroup matrixGrid = (ViewGroup) mainView.findViewById(R.id.matrix);
				for (int i = 0; i < 4; i++)
				{
					ViewGroup row = ((ViewGroup) matrixGrid.getChildAt(i));
					for (int j = 0; j < 4; j++)
					{
						TextView view = (TextView) row.getChildAt(j);
						view.setText(mMatrix[i][j] + "");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
