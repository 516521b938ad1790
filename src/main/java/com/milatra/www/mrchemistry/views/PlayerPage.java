/*
 * Runs the player screen: transport buttons plus a 9 by 9 grid in which a slide image marks one
 * cell, and each cell matches rows of the data table through their xx and yy columns. A tap on the
 * grid places the slide and finds the cell under it. loadSquare then gathers the entries of that
 * cell and its neighbours, shuffles them and publishes their ids and cells to AppState, and
 * playCurrent starts the first one. The pre-draw listener set up in onFinishInflate runs once the
 * grid has a size and derives the cell size. When AppState marks tracks as pending, it loads a
 * random cell or the whole table and starts playback. The fields column, row, cursor, random and
 * the id lists are shared scratch state, cleared and refilled by each load.
 */
package com.milatra.www.mrchemistry.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.milatra.www.mrchemistry.AppState;
import com.milatra.www.mrchemistry.MainActivity;
import com.milatra.www.mrchemistry.R;
import com.milatra.www.mrchemistry.database.DbOperations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class PlayerPage extends ConstraintLayout implements View.OnClickListener
{
	private ImageView
			toMenuButton,
			playButton,
			previousButton,
			nextButton,
			playListButton,
			songEditButton;
	/**
	 * touchMode is 0 while a tap is in progress, 1 once the finger has moved past the drag
	 * threshold and 2 once a second finger has touched. column and row are the current grid cell,
	 * 1 to 9. cellWidth and cellHeight are one ninth of the grid's size in pixels.
	 */
	private int
			touchMode,
			cellWidth = 0,
			cellHeight = 0,
			pointX = 0,
			pointY = 0,
			column = 0,
			row = 0;
	/**
	 * shuffle decides whether shufflePending shuffles and flushes the pending ids into stids or
	 * leaves them to gather over several cells. centered asks getNewPoint for the middle of cell
	 * 5,5 instead of a random spot. squareNotFoundShown blocks startGame's not-found message while
	 * true.
	 */
	private boolean
			squareNotFoundShown = true,
			shuffle = true,
			centered = false;
	/**
	 * stidSet removes repeated ids within one cell's query and is emptied after each cell;
	 * pendingStids gathers a neighbourhood's ids until the flush; stids is the final play order.
	 */
	private Set<String> stidSet = new HashSet<>();
	/**
	 * xList and yList hold each entry's column and row at the same index as its id in stids.
	 */
	private ArrayList<Integer> xList = new ArrayList<>();
	private ArrayList<Integer> yList = new ArrayList<>();
	private ArrayList<String> stids = new ArrayList<>();
	private ArrayList<String> pendingStids = new ArrayList<>();
	private Random random;
	private SwiSquareLayout swiSquare;
	/**
	 * Shared by every query method here; each one closes it in its finally block.
	 */
	private Cursor cursor;

	public PlayerPage(Context context, AttributeSet attributeSet)
	{
		super(context, attributeSet);
	}

	/**
	 * Rebuilds the play order for the given cell according to AppState's radius, then records each
	 * entry's cell. At radius 2 the cell itself is flushed first, then its ring of eight
	 * neighbours, then the outer ring of sixteen, each group shuffled on its own, so nearer
	 * entries come earlier. At radius 1 the cell is mixed in with its neighbours. A radius outside
	 * 0 to 2 collects nothing.
	 */
	private void loadSquare(int column, int row)
	{
		// All three lists are emptied first so nothing from the previous cell carries into the new
		// order.
		stidSet.clear();
		pendingStids.clear();
		stids.clear();
		switch ( AppState.getRadius() )
		{
			//0=same square 1=adjacent squares 2=within two squares
			case 0:
				collectSquare( column, row );
				break;
			case 1:
				collectAdjacent( column, row );
				break;
			case 2:
				collectSquare( column, row );
				collectAdjacent( column, row );
				collectWithinTwo( column, row );
				break;
		}
		// When nothing was found, startGame picks another random cell and calls back here, so the
		// search repeats until some cell has entries.
		if ( stids.size() > 0 )
		{
			xList.clear();
			yList.clear();
			try
			{
				// xx and yy are read as text and parsed to int, so xList and yList line up with
				// stids by index.
				for ( int i=0, len=stids.size(); i < len; i++ )
				{
					cursor = DbOperations.queryColumnsWhere( "data", new String[] { "xx", "yy" }, "stid=?", new String[] { stids.get( i ) } );
					if ( cursor != null && cursor.moveToFirst() )
					{
						xList.add( i, Integer.parseInt( cursor.getString( 0 ) ) );
						yList.add( i, Integer.parseInt( cursor.getString( 1 ) ) );
					}
					if ( cursor != null ) cursor.close();
				}
			}
			catch ( SQLiteException sqlException )
			{
				sqlException.printStackTrace();
			}
			finally
			{
				if ( cursor != null ) cursor.close();
			}
			// Moves the slide to a random spot inside the chosen cell before the lists are
			// published.
			getNewPoint();
			AppState.setStids( stids );
			AppState.setTrackCells( xList, yList );
		}
		else
		{
			startGame();
		}
	}

	/**
	 * Adds the ids stored for one cell to pendingStids, and list type 3 keeps only rows whose
	 * is_del is "0". The HashSet drops ids repeated within this cell but not across cells, and its
	 * order is not fixed. shufflePending runs even when the cell is empty, so the call that
	 * carries shuffle true still flushes what earlier cells gathered.
	 */
	private void collectSquare(int column, int row)
	{
		try
		{
			cursor = DbOperations.queryColumnsWhere( "data", new String[] { "stid", "is_del" }, "xx=? and yy=?", new String[] { String.valueOf( column ), String.valueOf( row ) } );
			if ( cursor != null && cursor.moveToFirst() )
			{
				do //if list type is 3, only entries whose delete flag is 0
				{
					if ( AppState.getListType().equals( "3" ) )
					{
						if ( cursor.getString( 1 ).equals( "0" ) )
						{
							stidSet.add( cursor.getString( 0 ) );
						}
					}
					else
					{
						stidSet.add( cursor.getString( 0 ) );
					}
				}
				while ( cursor.moveToNext() );
				pendingStids.addAll( stidSet );
				stidSet.clear();
			}
			shufflePending();
		}
		catch ( SQLiteException sqlException )
		{
			sqlException.printStackTrace();
		}
		finally
		{
			if ( cursor != null ) cursor.close();
		}
	}

	/**
	 * Does nothing while shuffle is false, leaving the ids to pile up. Otherwise it makes as many
	 * random pair swaps as there are pending ids, for example three swaps for three ids; a swap of
	 * a position with itself changes nothing. It then appends the ids to stids and empties the
	 * pending list.
	 */
	private void shufflePending()
	{
		if ( shuffle )
		{
			random = new Random();
			for ( int i=0;i < pendingStids.size();i++ )
			{
				int pos1 = random.nextInt( pendingStids.size() );
				int pos2 = random.nextInt( pendingStids.size() );
				String temp1 = pendingStids.get( pos1 );
				String temp2 = pendingStids.get( pos2 );
				pendingStids.set( pos1, temp2 );
				pendingStids.set( pos2, temp1 );
			}
			stids.addAll( pendingStids );
			pendingStids.clear();
		}
	}

	/**
	 * Gathers the up to eight neighbours of the cell, plus the cell itself at radius 1, as one
	 * group shuffled once. shuffle stays false until the last cell, so every earlier call only
	 * gathers. The corner at column+1, row+1 is the flushing call, and when it lies off the grid
	 * shufflePending is called directly. For cell 1,1 only 1,2, 2,1 and 2,2 are queried, plus 1,1
	 * itself at radius 1.
	 */
	private void collectAdjacent(int column, int row)
	{
		shuffle = false;
		//Smaller
		if ( column - 1 > 0 )
		{
			if ( row - 1 > 0 ) collectSquare( column - 1, row - 1 );
			collectSquare( column - 1, row );
			if ( row + 1 <= 9 ) collectSquare( column - 1, row + 1 );
		}
		if ( row - 1 > 0 ) collectSquare( column, row - 1 );//above
		// At radius 2 loadSquare has already collected this cell, so it is added here only for
		// radius 1.
		if ( AppState.getRadius() == 1 ) collectSquare( column, row );//same square
		if ( row + 1 <= 9 ) collectSquare( column, row + 1 );//below
		//Greater
		if ( column + 1 <= 9 )
		{
			if ( row - 1 > 0 ) collectSquare( column + 1, row - 1 );
			collectSquare( column + 1, row );
			if ( row + 1 <= 9 )
			{
				shuffle = true;
				collectSquare( column + 1, row + 1 );
			}
			else
			{
				shuffle = true;
				shufflePending();
			}
		}
		else
		{
			shuffle = true;
			shufflePending();
		}
	}

	/**
	 * Builds the play order from every row of the data table in _id order, with list type 3
	 * keeping only rows whose is_del is "0". The order is then shuffled with random pair swaps, as
	 * in shufflePending.
	 */
	private void loadAll()
	{
		stids.clear();
		stidSet.clear();
		xList.clear();
		yList.clear();
		try
		{
			cursor = DbOperations.queryColumnsOrdered( "data", new String[] { "stid", "is_del" }, "_id ASC" );
			if ( cursor != null && cursor.moveToFirst() )
			{
				if ( cursor != null && cursor.moveToFirst() )
				{
					do //if list type is 3, only entries whose delete flag is 0
					{
						if ( AppState.getListType().equals( "3" ) )
						{
							if ( cursor.getString( 1 ).equals( "0" ) )
							{
								stidSet.add( cursor.getString( 0 ) );
							}
						}
						else
						{
							stidSet.add( cursor.getString( 0 ) );
						}
					}
					while ( cursor.moveToNext() );
					stids.addAll( stidSet );
					stidSet.clear();
					random = new Random();
					for ( int i=0;i<stids.size();i++ )
					{
						int pos1 = random.nextInt( stids.size() );
						int pos2 = random.nextInt( stids.size() );
						String temp1 = stids.get( pos1 );
						String temp2 = stids.get( pos2 );
						stids.set( pos1, temp2 );
						stids.set( pos2, temp1 );
					}
				}
				cursor.close();
				// When AppState is not updated, each entry gets cell 0,0. onPreDraw reads column 0
				// as having no cell and falls back to the selected entry's cell or the centre
				// cell.
				for ( int i=0,len=stids.size(); i < len; i++ )
				{
					if ( AppState.isUpdated() )
					{
						cursor = DbOperations.queryColumnsWhere( "data", new String[] { "xx", "yy" }, "stid=?", new String[] { stids.get( i ) } );
						if ( cursor != null && cursor.moveToFirst() )
						{
							xList.add( i, cursor.getInt( 0 ) );
							yList.add( i, cursor.getInt( 1 ) );
							cursor.close();
						}
					}
					else
					{
						xList.add( 0 );
						yList.add( 0 );
					}
				}
				AppState.setTrackCells( xList, yList );
				AppState.setStids( stids );
			}
		}
		catch ( SQLiteException sqlException )
		{
			sqlException.printStackTrace();
		}
		finally
		{
			if ( cursor != null ) cursor.close();

		}

	}

	/**
	 * Gathers the sixteen cells on the outer ring of the 5 by 5 block around the cell as one
	 * shuffled group. It keeps shuffle false until the last cell, as collectAdjacent does, and the
	 * corner at column+2, row+2 is the flushing call. Cells outside 1 to 9 are skipped.
	 */
	private void collectWithinTwo(int column, int row)
	{
		shuffle = false;
		//Smaller
		if ( column - 2 > 0 )
		{
			if ( row - 2 > 0 ) collectSquare( column - 2, row - 2 );
			if ( row - 1 > 0 ) collectSquare( column - 2, row - 1 );
			collectSquare( column - 2, row );
			if ( row + 1 <= 9 ) collectSquare( column - 2, row + 1 );
			if ( row + 2 <= 9 ) collectSquare( column - 2, row + 2 );
		}
		if ( column - 1 > 0 )
		{
			if ( row - 2 > 0 ) collectSquare( column - 1, row - 2 );
			if ( row + 2 <= 9 ) collectSquare( column - 1, row + 2 );
		}
		if ( row - 2 > 0 ) collectSquare( column, row - 2 );
		if ( row + 2 <= 9 ) collectSquare( column, row + 2 );
		//Greater
		if ( column + 1 <= 9 )
		{
			if ( row - 2 > 0 ) collectSquare( column + 1, row - 2 );
			if ( row + 2 <= 9 ) collectSquare( column + 1, row + 2 );
		}
		if ( column + 2 <= 9 )
		{
			if ( row - 2 > 0 ) collectSquare( column + 2, row - 2 );
			if ( row - 1 > 0 ) collectSquare( column + 2, row - 1 );
			collectSquare( column + 2, row );
			if ( row + 1 <= 9 ) collectSquare( column + 2, row + 1 );
			if ( row + 2 <= 9 )
			{
				shuffle = true;
				collectSquare( column + 2, row + 2 );
			}
			else
			{
				shuffle = true;
				shufflePending();
			}
		}
		else
		{
			shuffle = true;
			shufflePending();
		}
	}

	private void playNext()
	{
		((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().playNext();
	}

	/**
	 * Clamps the point so the whole slide stays inside the grid, stores it and moves the slide
	 * there. On a 900 px wide grid with a 60 px slide, x is held between 30 and 870.
	 */
	private void setPointFromTouch(int pointX, int pointY)
	{
		int right = swiSquare.getWidth() - swiSquare.getSlideSize() / 2;
		int bottom = swiSquare.getHeight() - swiSquare.getSlideSize() / 2;
		int half = swiSquare.getSlideSize() / 2;
		if ( pointX < half ) pointX = half;
		if ( pointX > right ) pointX = right;
		if ( pointY < half ) pointY = half;
		if ( pointY > bottom ) pointY = bottom;
		this.pointX = pointX;
		this.pointY = pointY;
		swiSquare.setSlidePosition( this.pointX, this.pointY );
	}

	private void playPrevious()
	{
		((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().playPrevious();
	}

	/**
	 * Turns pointX and pointY into a 1-based column and row by bands one cell wide. With cellWidth
	 * 100, x 250 lies in the band 200 to 299 and gives column 3. A value at or past nine cells can
	 * occur when the grid's size is not a multiple of 9; it matches no band and keeps the previous
	 * column or row.
	 */
	private void getArea()
	{
		if ( pointX < cellWidth )
		{
			column = 1;
		}
		else if ( pointX >= cellWidth && pointX < cellWidth * 2 )
		{
			column = 2;
		}
		else if ( pointX >= cellWidth * 2 && pointX < cellWidth * 3 )
		{
			column = 3;
		}
		else if ( pointX >= cellWidth * 3 && pointX < cellWidth * 4 )
		{
			column = 4;
		}
		else if ( pointX >= cellWidth * 4 && pointX < cellWidth * 5 )
		{
			column = 5;
		}
		else if ( pointX >= cellWidth * 5 && pointX < cellWidth * 6 )
		{
			column = 6;
		}
		else if ( pointX >= cellWidth * 6 && pointX < cellWidth * 7 )
		{
			column = 7;
		}
		else if ( pointX >= cellWidth * 7 && pointX < cellWidth * 8 )
		{
			column = 8;
		}
		else if ( pointX >= cellWidth * 8 && pointX < cellWidth * 9 )
		{
			column = 9;
		}
		if ( pointY < cellHeight )
		{
			row = 1;
		}
		else if ( pointY >= cellHeight && pointY < cellHeight * 2 )
		{
			row = 2;
		}
		else if ( pointY >= cellHeight * 2 && pointY < cellHeight * 3 )
		{
			row = 3;
		}
		else if ( pointY >= cellHeight * 3 && pointY < cellHeight * 4 )
		{
			row = 4;
		}
		else if ( pointY >= cellHeight * 4 && pointY < cellHeight * 5 )
		{
			row = 5;
		}
		else if ( pointY >= cellHeight * 5 && pointY < cellHeight * 6 )
		{
			row = 6;
		}
		else if ( pointY >= cellHeight * 6 && pointY < cellHeight * 7 )
		{
			row = 7;
		}
		else if ( pointY >= cellHeight * 7 && pointY < cellHeight * 8 )
		{
			row = 8;
		}
		else if ( pointY >= cellHeight * 8 && pointY < cellHeight * 9 )
		{
			row = 9;
		}
	}

	/**
	 * Pauses or resumes based on AppState's playing flag. It shows the play icon after pausing and
	 * the stop icon after resuming.
	 */
	private void togglePlay()
	{
		// This method does not flip the playing flag.
		if ( AppState.isPlaying() )
		{
			((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().pause();
			playButton.setImageResource( R.drawable.main_play_bt_v2_2x );
		}
		else
		{
			((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().resume();
			playButton.setImageResource( R.drawable.main_stop_bt_v2_2x );
		}
	}

	/**
	 * Plays the first entry from position 0 through playTrack; onPreDraw uses this when the player
	 * is not yet shown.
	 */
	private void playFirst()
	{
		AppState.setTrackIndex( 0 );
		// A card whose songs are all marked deleted leaves no entry: nothing is played, and the
		// load dialog, closed otherwise when playback starts, is closed here.
		if ( AppState.getStids().isEmpty() )
		{
			AppState.getProgressDialog( getContext() ).dismiss();
			return;
		}
		((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().playTrack( AppState.getStids().get( 0 ), 0.0f );
	}

	/**
	 * Hands the first entry to loadTrack at position 0; this is the path taken after a grid tap
	 * and when the player is already shown.
	 */
	private void playCurrent()
	{
		AppState.setTrackIndex( 0 );
		// With no entry left nothing is played, as in playFirst.
		if ( AppState.getStids().isEmpty() )
		{
			AppState.getProgressDialog( getContext() ).dismiss();
			return;
		}
		((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().getPlayerPanel().loadTrack( AppState.getStids().get( 0 ), 0.0f );
		// onPreDraw calls this before clearing the tracks-loaded flag, so from there it never switches
		// pages.
		if ( !AppState.getListType().equals( "0" ) && !AppState.isTracksLoaded() )
		{
			((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().applyMiniLayout();
			((MainActivity) getContext()).getLayoutContainer().setTab( 4 );
		}
	}

	/**
	 * Retries loadSquare at a random cell after an empty result. nextInt(8) + 1 gives 1 to 8, so
	 * column and row 9 are not drawn here.
	 */
	private void startGame()
	{
		random = new Random();
		if ( AppState.isTracksLoaded() )
		{
			column = random.nextInt( 8 ) + 1;
			row = random.nextInt( 8 ) + 1;
			loadSquare( column, row );
		}
		else
		{
			// While the flag is false, a message is shown and the retry waits 1500 ms on a Handler
			// bound to the current thread's looper. The flag is set first, so the message shows
			// only once.
			if ( !squareNotFoundShown )
			{
				squareNotFoundShown = true;
				final AlertDialog dialog;
				dialog = new AlertDialog.Builder( getContext() ).setMessage( R.string.square_not_found ).create();
				dialog.show();
				new Handler().postDelayed( new Runnable()
				{
					@Override
					public void run()
					{
						column = random.nextInt( 8 ) + 1;
						row = random.nextInt( 8 ) + 1;
						loadSquare( column, row );
						dialog.dismiss();
					}
				}, 1500 );
			}
			else
			{
				column = random.nextInt( 8 ) + 1;
				row = random.nextInt( 8 ) + 1;
				loadSquare( column, row );
			}
		}
	}

	/**
	 * Sets the cell without moving the slide or loading anything; updateBasePhoto and getNewPoint
	 * read it later.
	 */
	public void setCell(int column, int row)
	{
		this.column = column;
		this.row = row;
	}

	public void setPlayIcon(boolean isPlaying)
	{
		if ( isPlaying )
		{
			playButton.setImageResource( R.drawable.main_stop_bt_v2_2x );
		}
		else
		{
			playButton.setImageResource( R.drawable.main_play_bt_v2_2x );
		}
	}

	/**
	 * Picks one of nine base images by the 3 by 3 block that holds the cell. Columns 1-3, 4-6 and
	 * 7-9 pick the image column, and rows 1-3, 4-6 and any other row pick the image row. So cell
	 * 8,2 gives square03 and cell 5,8 gives square08. A column outside 1 to 9 leaves the image
	 * unchanged.
	 */
	public void updateBasePhoto()
	{
		if ( column > 0 && column < 4 )
		{
			if ( row > 0 && row < 4 )
			{
				swiSquare.setImgvBasePhoto( R.drawable.square01_v2_2x );
			}
			else if ( row > 3 && row < 7 )
			{
				swiSquare.setImgvBasePhoto( R.drawable.square04_v2_2x );
			}
			else
			{
				swiSquare.setImgvBasePhoto( R.drawable.square07_v2_2x );
			}
		}
		else if ( column > 3 && column < 7 )
		{
			if ( row > 0 && row < 4 )
			{
				swiSquare.setImgvBasePhoto( R.drawable.square02_v2_2x );
			}
			else if ( row > 3 && row < 7 )
			{
				swiSquare.setImgvBasePhoto( R.drawable.square05_v2_2x );
			}
			else
			{
				swiSquare.setImgvBasePhoto( R.drawable.square08_v2_2x );
			}
		}
		else if ( column > 6 && column <= 9 )
		{
			if ( row > 0 && row < 4 )
			{
				swiSquare.setImgvBasePhoto( R.drawable.square03_v2_2x );
			}
			else if ( row > 3 && row < 7 )
			{
				swiSquare.setImgvBasePhoto( R.drawable.square06_v2_2x );
			}
			else
			{
				swiSquare.setImgvBasePhoto( R.drawable.square09_v2_2x );
			}
		}
	}

	/**
	 * Places the slide at a random pixel inside the cell at column and row, then clamps it through
	 * setPointFromTouch. With cellWidth 100 and column 3, x lands between 200 and 299. A column or
	 * row outside 1 to 9 falls back to the first cell. The cell size must be positive here,
	 * because Random.nextInt rejects a bound of 0.
	 */
	public void getNewPoint()
	{
		random = new Random();
		//Register cellWidth and cellHeight at first run
		if ( cellWidth == 0 )
		{
			cellWidth = AppState.getCellWidth();
		}
		switch ( column )
		{
			case 1:
				pointX = random.nextInt( cellWidth );
				break;
			case 2:
				pointX = cellWidth + random.nextInt( cellWidth );
				break;
			case 3:
				pointX = cellWidth * 2 + random.nextInt( cellWidth );
				break;
			case 4:
				pointX = cellWidth * 3 + random.nextInt( cellWidth );
				break;
			case 5:
				if ( centered )
				{
					pointX = cellWidth * 4 + cellWidth / 2;
				}
				else
				{
					pointX = cellWidth * 4 + random.nextInt( cellWidth );
				}
				break;
			case 6:
				pointX = cellWidth * 5 + random.nextInt( cellWidth );
				break;
			case 7:
				pointX = cellWidth * 6 + random.nextInt( cellWidth );
				break;
			case 8:
				pointX = cellWidth * 7 + random.nextInt( cellWidth );
				break;
			case 9:
				pointX = cellWidth * 8 + random.nextInt( cellWidth );
				break;
			default:
				pointX = random.nextInt( cellWidth );
				break;
			//1-9
		}
		if ( cellHeight == 0 )
		{
			cellHeight = AppState.getCellHeight();
		}
		switch ( row )
		{
			case 1:
				pointY = random.nextInt( cellHeight );
				break;
			case 2:
				pointY = cellHeight + random.nextInt( cellHeight );
				break;
			case 3:
				pointY = cellHeight * 2 + random.nextInt( cellHeight );
				break;
			case 4:
				pointY = cellHeight * 3 + random.nextInt( cellHeight );
				break;
			case 5:
				// centered is cleared in the row step, after the column step has already used it,
				// so both axes of cell 5,5 get the centre.
				if ( centered )
				{
					centered = false;
					pointY = cellHeight * 4 + cellHeight / 2;
				}
				else
				{
					pointY = cellHeight * 4 + random.nextInt( cellHeight );
				}
				break;
			case 6:
				pointY = cellHeight * 5 + random.nextInt( cellHeight );
				break;
			case 7:
				pointY = cellHeight * 6 + random.nextInt( cellHeight );
				break;
			case 8:
				pointY = cellHeight * 7 + random.nextInt( cellHeight );
				break;
			case 9:
				pointY = cellHeight * 8 + random.nextInt( cellHeight );
				break;
			default:
				pointY = random.nextInt( cellHeight );
				break;
			//1-9
		}
		setPointFromTouch( pointX, pointY );
	}

	/**
	 * Menu and playlist shrink the player to its mini layout and switch tab. Play toggles only
	 * once the player reports ready. Song editing opens its tab only for list type 3; otherwise it
	 * shows a notice whose OK button just closes it.
	 */
	@Override
	public void onClick(View view)
	{
		switch ( view.getId() )
		{
			case R.id.imgvToMenu:
				((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().applyMiniLayout();
				((MainActivity) getContext()).getLayoutContainer().setTab( 0 );
				break;
			case R.id.imgvPrevious:
				playPrevious();
				break;
			case R.id.imgvPlay:
				if ( AppState.isPlayerReady() )
				{
					togglePlay();
				}
				break;
			case R.id.imgvNext:
				playNext();
				break;
			case R.id.imgvPlayList:
				((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().applyMiniLayout();
				((MainActivity) getContext()).getLayoutContainer().setTab( 4 );
				break;
			case R.id.imgvSongEdit:
				if ( AppState.getListType().equals( "3" ) )
				{
					((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().applyMiniLayout();
					((MainActivity) getContext()).getLayoutContainer().setTab( 5 );
				}
				else
				{
					new AlertDialog.Builder( getContext() ).setMessage( R.string.song_permission ).setPositiveButton( R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{

						}
					} ).create().show();
				}
				break;
		}
	}

	/**
	 * Binds the child views after inflation, wires the buttons and the grid's touch and pre-draw
	 * listeners, and sets the play icon from AppState's playing flag.
	 */
	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		toMenuButton = findViewById( R.id.imgvToMenu );
		playButton = findViewById( R.id.imgvPlay );
		previousButton = findViewById( R.id.imgvPrevious );
		nextButton = findViewById( R.id.imgvNext );
		playListButton = findViewById( R.id.imgvPlayList );
		songEditButton = findViewById( R.id.imgvSongEdit );
		swiSquare = findViewById( R.id.layoutSwiSquare );
		toMenuButton.setOnClickListener( this );
		nextButton.setOnClickListener( this );
		playButton.setOnClickListener( this );
		previousButton.setOnClickListener( this );
		playListButton.setOnClickListener( this );
		songEditButton.setOnClickListener( this );

		swiSquare.setOnTouchListener( new OnTouchListener()
		{
			float startX, startY;

			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Any event with a second finger marks the gesture as multi-touch and goes to the
				// grid's gesture handling instead of moving the slide.
				if ( event.getPointerCount() > 1 )
				{
					if ( event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN )
					{
						touchMode = 2;
					}
					swiSquare.setGestureDetector( event );
				}
				else
				{
					switch ( event.getAction() )
					{
						case MotionEvent.ACTION_DOWN:
							startX = event.getX();
							startY = event.getY();
							// The slide is shown and moved only for list types other than "0" and
							// when AppState is updated; otherwise touches are consumed with no
							// effect.
							if ( !AppState.getListType().equals( "0" ) && AppState.isUpdated() )
							{
								swiSquare.setSlidePhotoVisibility( true );
							}
							touchMode = 0;
							break;
						case MotionEvent.ACTION_UP:
							if ( !AppState.getListType().equals( "0" ) && AppState.isUpdated() )
							{
								// A gesture that involved a second finger ends without choosing a
								// cell, and so does a tap with no entry left, whose search of random
								// cells would never end.
								if ( touchMode != 2 && AppState.getStids().size() > 0 )
								{
									// The point is clamped before getArea, so the chosen cell is
									// the one under the slide.
									setPointFromTouch( (int) event.getX(), (int) event.getY() );
									getArea();
									loadSquare( column, row );
									AppState.setTrackIndex( 0 );
									playCurrent();
								}
							}
							break;
						case MotionEvent.ACTION_MOVE:
							if ( !AppState.getListType().equals( "0" ) && AppState.isUpdated() )
							{
								if ( touchMode == 0 )
								{
									// Movement of more than 10 px in any direction turns a tap into
									// a drag.
									if ( Math.abs( event.getX() - startX ) > 10 || Math.abs( event.getY() - startY ) > 10 )
									{
										touchMode = 1;
									}
								}
								if ( touchMode == 1 )
								{
									setPointFromTouch( (int) event.getX(), (int) event.getY() );
								}
							}
							break;
					}
				}
				// Returning true consumes every event, which keeps the gesture's later MOVE and UP
				// events coming to this listener.
				return true;
			}
		} );

		//Initialise once the square's size is known
		swiSquare.getViewTreeObserver().addOnPreDrawListener( new ViewTreeObserver.OnPreDrawListener()
		{
			@Override
			public boolean onPreDraw()
			{
				// Removed on its first call so the setup below runs once.
				swiSquare.getViewTreeObserver().removeOnPreDrawListener( this );
				//Set cell width and height
				cellWidth = swiSquare.getWidth() / 9;
				cellHeight = swiSquare.getHeight() / 9;
				random = new Random();
				if ( AppState.getListType().equals( "1" ) || AppState.getListType().equals( "3" ) )
				{
					if ( AppState.getListType().equals( "1" ) )
					{
						songEditButton.setImageResource( R.drawable.main_playlist_edit_bt_off_v1_2x );
					}
					// The tracks-loaded flag acts as a one-shot "load needed" marker. It is cleared after
					// the load so the next draw pass does not reload.
					if ( AppState.isTracksLoaded() && !AppState.isPlayerShown() )
					{
						AppState.getProgressDialog( getContext() ).setMessage( getContext().getString( R.string.load ) );
						AppState.getProgressDialog( getContext() ).show();
						((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().showPlayer( getContext() );
						((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().addKillView();
						// A random cell is loaded when AppState is updated and the list is type 1
						// or a single-channel card; otherwise every entry of the table is loaded
						// in shuffled order.
						if ( AppState.isUpdated() && (AppState.getListType().equals( "1" ) || AppState.isSingleChannelCard()) )
						{
							column = random.nextInt( 8 ) + 1;
							row = random.nextInt( 8 ) + 1;
							loadSquare( column, row );
						}
						else
						{
							loadAll();
						}
						AppState.setPlaying( true );
						playFirst();
						AppState.setTracksLoaded( false );
					}
					else if ( AppState.isTracksLoaded() )
					{
						AppState.getProgressDialog( getContext() ).setMessage( getContext().getString( R.string.load ) );
						AppState.getProgressDialog( getContext() ).show();
						if ( AppState.isUpdated() && (AppState.getListType().equals( "1" ) || AppState.isSingleChannelCard()) )
						{
							column = random.nextInt( 8 ) + 1;
							row = random.nextInt( 8 ) + 1;
							loadSquare( column, row );
						}
						else
						{
							loadAll();
						}
						AppState.setPlaying( true );
						playCurrent();
						AppState.setTracksLoaded( false );
					}
					// With no entry left there is no cell to show, so the slide is hidden as for a
					// card without cells.
					if ( AppState.isUpdated() && AppState.getTrackColumns().size() > 0 )
					{
						// The slide goes to the current entry's cell. Column 0 means no cell, so
						// the selected entry's cell is tried next, then cell 5,5 with centered
						// set.
						column = AppState.getTrackColumns().get( AppState.getTrackIndex() );
						row = AppState.getTrackRows().get( AppState.getTrackIndex() );
						if ( column == 0 )
						{
							column = AppState.getTrackColumns().get( AppState.getSelectedIndex() );
							row = AppState.getTrackRows().get( AppState.getSelectedIndex() );
							if ( column == 0 )
							{
								column = 5;
								row = 5;
								centered = true;
							}
						}
						getNewPoint();
						updateBasePhoto();
					}
					else
					{
						swiSquare.setSlidePhotoVisibility( false );
						swiSquare.setImgvBasePhoto( R.drawable.square04_v2_2x );
					}
				}
				else
				{
					// Other list types have no cells: the slide is hidden, a fixed base image is
					// shown and every entry is loaded.
					swiSquare.setSlidePhotoVisibility( false );
					swiSquare.setImgvBasePhoto( R.drawable.square04_v2_2x );
					songEditButton.setImageResource( R.drawable.main_playlist_edit_bt_off_v1_2x );
					if ( AppState.isTracksLoaded() && !AppState.isPlayerShown() )
					{
						AppState.getProgressDialog( getContext() ).setMessage( getContext().getString( R.string.load ) );
						AppState.getProgressDialog( getContext() ).show();
						((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().showPlayer( getContext() );
						((MainActivity) getContext()).getLayoutContainer().getController().getPlayer().addKillView();
						loadAll();
						AppState.setPlaying( true );
						playFirst();
						AppState.setTracksLoaded( false );
					}
					else if ( AppState.isTracksLoaded() )
					{
						AppState.getProgressDialog( getContext() ).setMessage( getContext().getString( R.string.load ) );
						AppState.getProgressDialog( getContext() ).show();
						loadAll();
						AppState.setPlaying( true );
						playCurrent();
						AppState.setTracksLoaded( false );
					}
				}
				// Saved so getNewPoint can read the size when its own fields are still 0.
				AppState.setCellSize( cellWidth, cellHeight );
				// Returning false cancels the current drawing pass.
				return false;
			}
		} );
		if ( AppState.isPlaying() )
		{
			playButton.setImageResource( R.drawable.main_stop_bt_v2_2x );
		}
		else
		{
			playButton.setImageResource( R.drawable.main_play_bt_v2_2x );
		}
	}
}
