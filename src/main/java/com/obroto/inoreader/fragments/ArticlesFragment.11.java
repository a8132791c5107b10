package com.obroto.inoreader.fragments;

import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import androidx.fragment.app.Fragment;

import com.obroto.inoreader.InoReaderApp;
import com.obroto.inoreader.R;
import com.obroto.inoreader.activities.AppActionListener;
import com.obroto.inoreader.activities.KeyListener;
import com.obroto.inoreader.activities.WebViewActivity;
import com.obroto.inoreader.adapters.ArticlesAdapter;
import com.obroto.inoreader.listviews.InoListView;
import com.obroto.inoreader.swipetoloadlayout.SwipeToLoadLayout;
import com.obroto.inoreader.utils.Log;

public class ArticlesFragment extends Fragment implements AppActionListener, KeyListener {

	public InoListView list_articles;
	public ArticlesAdapter adapter_articles;

	EditText searchBarEdit;
	private SwipeToLoadLayout swipeToLoadLayout;

	@Override
	public boolean keyDispatched(KeyEvent e) {
		// When keyboard shortcuts are turned off in settings no key is consumed, so the list and
		// other views keep their default key handling.
		if ( !InoReaderApp.settings.GetKeyboardShortcuts() )
			return false;
		int keyCode = e.getKeyCode();
		int action = e.getAction();
		if ( searchBarEdit != null )
			if ( searchBarEdit.hasFocus()) {
				// typing in the search bar, shortcuts are off
				return false;
			}

		// Every movement branch changes only article_idx and then scrolls the list to follow it;
		// the adapter reads article_idx when it redraws, so the highlight moves only after
		// notifyDataSetChanged runs.
		if ( keyCode == KeyEvent.KEYCODE_DPAD_DOWN ){
			Log.i("INOREADER", "ArrowDown ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ){

				// In view type 2 list positions are rows, not articles, so every scroll target is
				// article_idx divided by cardsPerRow. With cardsPerRow 3 and article_idx 7, the
				// row is 2.
				if ( InoReaderApp.dataManager.viewType == 2 ) {

					// cards view: each list row holds cardsPerRow articles
					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx + adapter_articles.cardsPerRow < InoReaderApp.dataManager.mListInoArticles.size()) {
						InoReaderApp.dataManager.article_idx += adapter_articles.cardsPerRow;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						// Focus goes to the list before setSelection so the selection and scroll
						// apply to the list instead of another focused view.
						list_articles.requestFocus();
						// Both bounds are strict, so a row that is only the first or last visible
						// one, and possibly cut off, takes the else branch and is scrolled fully
						// into view. For a row strictly inside, its current top offset is reused
						// so the list does not jump.
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							// getChildAt counts from the first visible position, not from the
							// adapter start, hence the subtraction; a null child falls back to
							// offset 0.
							View rowView = list_articles.getChildAt(articleRow - currentPos );
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							Log.i("INOREADER", "=== SetSelection["+articleRow+"]");
							// setSelection jumps at once; the smooth scroll 250 ms later runs
							// after the jump has been laid out and settles the row fully on
							// screen.
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						// The redraw is posted so it runs after the selection change above has
						// been applied to the list.
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					// Outside view type 2 one list position is one article, so article_idx is used
					// directly as the list position. The index never goes past size minus one, and
					// an empty list leaves it unchanged.
					if (InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() - 1) {
						InoReaderApp.dataManager.article_idx++;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			// Arrow keys are consumed even when the index cannot move, so the focus does not leave
			// the list at either end.
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_DPAD_UP ){
			Log.i("INOREADER", "ArrowUp ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ){
				if ( InoReaderApp.dataManager.viewType == 2 ) {
					// The index moves up a whole row only if that keeps it at zero or above; in
					// the first row it stays put.
					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx - adapter_articles.cardsPerRow >= 0) {
						InoReaderApp.dataManager.article_idx -= adapter_articles.cardsPerRow;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						list_articles.requestFocus();
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(articleRow - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							Log.i("INOREADER", "=== SetSelection[" + articleRow + "]");
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					if (InoReaderApp.dataManager.article_idx > 0) {
						InoReaderApp.dataManager.article_idx--;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ){
			Log.i("INOREADER", "ArrowRight ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ){
				// Right and left move by a single article even in view type 2; the row is
				// recomputed because the step may cross into the next or previous row.
				if ( InoReaderApp.dataManager.viewType == 2 ) {
					// The size check is redundant with the second condition but keeps the
					// empty-list case explicit.
					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx+1 < InoReaderApp.dataManager.mListInoArticles.size()) {
						InoReaderApp.dataManager.article_idx++;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(articleRow - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					if (InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size() - 1) {
						InoReaderApp.dataManager.article_idx++;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_DPAD_LEFT ){
			Log.i("INOREADER", "ArrowLeft ArtIdx[" + action + "][" + InoReaderApp.dataManager.viewType + "][" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			// Left mirrors right: the index stops at 0 and the row shown follows the new index.
			if ( action == KeyEvent.ACTION_DOWN ){

				if ( InoReaderApp.dataManager.viewType == 2 ) {

					if (InoReaderApp.dataManager.mListInoArticles.size() > 0 && InoReaderApp.dataManager.article_idx-1 >= 0) {
						InoReaderApp.dataManager.article_idx--;

						final int articleRow = InoReaderApp.dataManager.article_idx / adapter_articles.cardsPerRow;
						Log.i("INOREADER", "articleRow = " + articleRow + "[" + list_articles.getFirstVisiblePosition() + ":" + list_articles.getLastVisiblePosition() + "]");
						if (articleRow < list_articles.getLastVisiblePosition() && articleRow > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(articleRow - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (articleRow - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(articleRow, offset);
						} else {
							list_articles.setSelection(articleRow);
							list_articles.postDelayed(new Runnable() {
								@Override
								public void run() {
									list_articles.smoothScrollToPosition(articleRow);
								}
							}, 250);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
				else {
					if (InoReaderApp.dataManager.article_idx > 0) {
						InoReaderApp.dataManager.article_idx--;
						if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
							int currentPos = list_articles.getFirstVisiblePosition();
							View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
							int offset = rowView != null ? rowView.getTop() : 0;
							Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
							list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
						} else {
							list_articles.setSelection(InoReaderApp.dataManager.article_idx);
						}
						list_articles.post(new Runnable() {
							@Override
							public void run() {
								adapter_articles.notifyDataSetChanged();
							}
						});
					}
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_ENTER || keyCode == 43 || keyCode == KeyEvent.KEYCODE_SPACE ){
			Log.i("INOREADER", "Enter ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// Opening needs article_idx inside the list; a negative index or one past the end,
				// for example after the list shrank, does nothing but still consumes the key.
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					// Here the bounds include the edges (>= and <=), so an article on the first or
					// last visible line is also brought into view before it opens.
					if ( InoReaderApp.dataManager.article_idx >= list_articles.getLastVisiblePosition() || InoReaderApp.dataManager.article_idx <= list_articles.getFirstVisiblePosition()) {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					// This redraw is not posted, so the highlight is refreshed before OpenArticle
					// runs.
					adapter_articles.notifyDataSetChanged();
					OpenArticle(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_R ){
			Log.i("INOREADER", "Enter ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			// Refresh resets the paging state (done flag, continuation, art_req_nt and dbOfset)
			// before GetArticles(true), so loading starts again from the first page instead of
			// going on from the last one.
			if ( action == KeyEvent.ACTION_DOWN ) {
				// The refresh indicator is turned on here, before the request starts.
				swipeToLoadLayout.setRefreshing(true);
				InoReaderApp.dataManager.mDone = false;
				InoReaderApp.dataManager.continuation = "";
				InoReaderApp.dataManager.art_req_nt = "";
				InoReaderApp.dataManager.dbOfset = 0;
				Log.i("INOREADER", "=== 1 ===GetArticles()");
				GetArticles(true);
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_M ){
			Log.i("INOREADER", "M ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// Every action key from M onward first scrolls to and highlights the current
				// article, then acts on that index, and only when the index is inside the list.
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// Shift marks the articles below as read, Ctrl marks the ones above, and a
					// plain M toggles only the current one. Shift is checked first, so Shift with
					// Ctrl acts as Shift.
					if ( e.isShiftPressed() )
						MarkBelowAsRead(InoReaderApp.dataManager.article_idx);
					else if (e.isCtrlPressed()) {
						MarkAboveAsRead(InoReaderApp.dataManager.article_idx);
					} else
						MarkUnmarkAsRead(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_F ){
			Log.i("INOREADER", "F ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					AddToStars(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_T ){
			Log.i("INOREADER", "T ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					AddToTags(InoReaderApp.dataManager.article_idx);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_A ){
			Log.i("INOREADER", "A ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// A without Shift only scrolls to the current article; only Shift+A marks
					// everything as read.
					if ( e.isShiftPressed() )
						markAllAsRead();
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_V ) {
			Log.i("INOREADER", "V ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// V opens the article's canonical link in the in-app WebViewActivity, passed
					// as the "link" extra.
					Intent intent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
					intent.putExtra("link", InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical);
					getActivity().startActivity(intent);
					getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
				}
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_B ) {
			Log.i("INOREADER", "B ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if (InoReaderApp.dataManager.article_idx >= 0 && InoReaderApp.dataManager.article_idx < InoReaderApp.dataManager.mListInoArticles.size()) {
					if (InoReaderApp.dataManager.article_idx < list_articles.getLastVisiblePosition() && InoReaderApp.dataManager.article_idx > list_articles.getFirstVisiblePosition()) {
						int currentPos = list_articles.getFirstVisiblePosition();
						View rowView = list_articles.getChildAt(InoReaderApp.dataManager.article_idx - currentPos);
						int offset = rowView != null ? rowView.getTop() : 0;
						Log.i("INOREADER", "=== KD[" + currentPos + "][" + (InoReaderApp.dataManager.article_idx - currentPos) + "][" + rowView + "][" + offset + "]");
						list_articles.setSelectionFromTop(InoReaderApp.dataManager.article_idx, offset);
					} else {
						list_articles.setSelection(InoReaderApp.dataManager.article_idx);
					}
					list_articles.post(new Runnable() {
						@Override
						public void run() {
							adapter_articles.notifyDataSetChanged();
						}
					});
					// B hands the canonical link to any app that handles ACTION_VIEW. A failure,
					// for example when no app can open the link, is logged rather than thrown.
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(InoReaderApp.dataManager.mListInoArticles.get(InoReaderApp.dataManager.article_idx).canonical));
						getActivity().startActivity(intent);
						getActivity().overridePendingTransition(R.anim.internal_browser_show, R.anim.internal_browser_hide);
					} catch(Exception loadingEx) {
						Log.e("INOREADER", "shouldOverrideUrlLoading EXCEPTION: " + loadingEx.toString());
					}
				}
			}
		}

		else if ( keyCode == KeyEvent.KEYCODE_1 ){
			Log.i("INOREADER", "1 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// The digit keys 1 to 3 switch between list, magazine and cards views; with Shift
				// they call SetFilter with 0 to 2 instead.
				if ( e.isShiftPressed() )
					SetFilter(0);
				else
					SetListView();
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_2 ){
			Log.i("INOREADER", "2 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if ( e.isShiftPressed() )
					SetFilter(1);
				else
					SetMagazineView();
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_3 ){
			Log.i("INOREADER", "3 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				if ( e.isShiftPressed() )
					SetFilter(2);
				else
					SetCardsView();
			}
			return true;
		}

		else if ( keyCode == KeyEvent.KEYCODE_SLASH ){
			// The log tag says 3 but this is the slash key.
			Log.i("INOREADER", "3 ArtIdx[" + InoReaderApp.dataManager.mListInoArticles.size() + "]:" + InoReaderApp.dataManager.article_idx);
			if ( action == KeyEvent.ACTION_DOWN ) {
				// Slash turns on search mode and moves focus into the search bar; from then on the
				// focus check at the top returns false, so typed letters go to the search text and
				// are not taken as shortcuts.
				setSearchMode(true);
				searchBarEdit.setFocusable(true);
				searchBarEdit.requestFocusFromTouch();
			}
			return true;
		}
		// Unhandled keys return false so the activity or system can process them.
		return false;
	}
}
