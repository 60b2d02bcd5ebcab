/*
 * Binds the shared node list to RecyclerView rows, showing for each entry its current or original
 * name, the computed new name, the modification date, a selection mark and a row colour that tells
 * whether and how the rename applies. Binding reads nodes while holding Directory.SYNC. A
 * thumbnail comes from the node itself, then from the shared MainActivity.thumbHash cache keyed by
 * Uri, then from decoding a local file. Failing all three, the row position is pushed onto
 * main.positions and any thread waiting on that list is woken. update clears pending positions and
 * swaps the list under the same monitor that newPosition uses.
 */
package multiple.rename.powerrenamer;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

class DirectoryAdapter extends RecyclerView.Adapter<NodeHolder> {
	private final MainActivity main;
	private ArrayList<Node> fileBeanList = Directory.getNodeList();
	/**
	 * Loaded once, by the first adapter constructed (see the null check below), and shared by
	 * every later adapter.
	 */
	private static Drawable selected, empty, arrow, folder, unknown;
	private static String directory_title;
	private final boolean showThumbnails;

	/**
	 * Adds and notifies while holding the list's monitor, so a consumer waiting on main.positions
	 * wakes with the entry already present; duplicates are not filtered, so rebinding the same row
	 * queues it again.
	 */
	void newPosition(int position) {
		synchronized (main.positions) {
			main.positions.add(position);
			main.positions.notify();
		}
	}

	DirectoryAdapter(MainActivity context) {
		main = context;
		// The captured value only decides the thumbnail width in newly created holders; binding
		// reads C.THUMBNAILS directly.
		showThumbnails = C.THUMBNAILS;
		directory_title = main.getString(R.string.folderstring);
		if (selected == null) {
			selected = ContextCompat.getDrawable(context, R.drawable.check_white);
			empty = ContextCompat.getDrawable(context, R.drawable.empty1);
			arrow = ContextCompat.getDrawable(context, R.drawable.arrow);
			folder = ContextCompat.getDrawable(context, R.drawable.folder);
			unknown = ContextCompat.getDrawable(context, R.drawable.help);
		}
	}

	/**
	 * Unlike update, this swaps the list without taking the positions lock and without discarding
	 * queued positions.
	 */
	void setFileBeanList(ArrayList<Node> list) {
		fileBeanList = list;
	}

	/**
	 * Clearing under the same monitor drops positions that index the old list before the new list
	 * becomes visible.
	 */
	void update(ArrayList<Node> list) {
		synchronized (main.positions) {
			main.positions.clear();
			fileBeanList = list;
		}
	}

	@NonNull @Override public NodeHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		@SuppressLint("InflateParams") View v = View.inflate(main, R.layout.item_file_tree, null);
		NodeHolder holder = new NodeHolder(v);

		// A zero width collapses the thumbnail slot while the view stays in the layout.
		if (!showThumbnails) {
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.thumbnail.getLayoutParams();
			layoutParams.width = 0;
			holder.thumbnail.setLayoutParams(layoutParams);
		}
		return holder;
	}

	@Override public void onBindViewHolder(@NonNull NodeHolder holder, @SuppressLint(
		"RecyclerView") int position) {
		String do_name = "???";
		// Job.preview holds this same lock while it rewrites names, so a row never binds halfway
		// through a preview.
		synchronized (Directory.SYNC) {
			try {
				Node nodeBean = fileBeanList.get(position);
				if (C.PREVIEW) {
					do_name = nodeBean.originalName;
				} else {
					do_name = nodeBean.getName();
				}
				if (C.THUMBNAILS) {
					if (nodeBean.isDirectory()) {
						holder.thumbnail.setImageDrawable(folder);
					} else {
						// Image nodes, and on API 29 and above any file node, try to get a
						// thumbnail.
						if (nodeBean.isImage() || Build.VERSION.SDK_INT >= 29) {
							// A cache hit is stored on the node, so later binds of the same node
							// skip the cache lookup.
							if (nodeBean.bitmap == null) {
								synchronized (MainActivity.thumbHash) {
									nodeBean.bitmap = MainActivity.thumbHash.get(nodeBean.getUri());
								}
							}
							if (nodeBean.bitmap == null) {
								if (nodeBean.file != null) {
									Bitmap mbitmap = BitmapFactory.decodeFile(nodeBean.file.getAbsolutePath());
									// Scales the decoded image down to a 60x60 thumbnail.
									nodeBean.bitmap = ThumbnailUtils.extractThumbnail(mbitmap, 60, 60);
								} else {
									// no local file: queue the position for the background thumbnail loader
									newPosition(position);


								}
							}
						}
						// Stays on the unknown icon while the background load is pending or
						// decoding failed; a later rebind picks up the stored bitmap.
						if (nodeBean.bitmap == null) {
							holder.thumbnail.setImageDrawable(unknown);
						} else {
							holder.thumbnail.setImageBitmap(nodeBean.bitmap);
						}
					}
				}
				String new_name = nodeBean.grabNewName();
				boolean correctname = Node.isAcorrectName(new_name);
				// Short-circuits, so matches() is only consulted when the new name is valid.
				boolean matches = correctname && nodeBean.matches();
				if (nodeBean.isSelected()) {
					holder.select.setImageDrawable(selected);
				} else {
					holder.select.setImageDrawable(empty);
				}

				boolean isFolder = nodeBean.isDirectory() && !C.FOLDER_RENAME;
				// A new name of "-" never gets the arrow.
				if (matches && !new_name.equals("-")) {
					holder.direction.setImageDrawable(arrow);
				}
				int color;
				// Only a row that is selected and matching gets the primary colour; every other
				// row also loses the arrow here, so a matching but unselected row ends with the
				// empty image.
				if (nodeBean.isSelected() && (matches)) {
					color = ContextCompat.getColor(main, R.color.colorPrimary);
				} else {
					color = ContextCompat.getColor(main, R.color.colorPrimaryDark);
					holder.direction.setImageDrawable(empty);
				}

				int c_background = ContextCompat.getColor(main, R.color.colorPrimaryDark);
				int c_red = ContextCompat.getColor(main, R.color.colorRed);
				int c_hint = ContextCompat.getColor(main, R.color.colorFolder);

				// Overrides in order: a folder that may not be renamed always takes the folder
				// colour, even when selected; a non-matching name beginning with "!" turns red;
				// any other non-matching name gets the background colour.
				if (isFolder) {
					color = c_hint;
				} else if (!matches) {
					if (new_name.startsWith("!")) {
						color = c_red;
					} else {
						color = c_background;
					}
				}
				holder.itemView.setTag(position);
				holder.name.setBackgroundColor(color);
				holder.date.setBackgroundColor(color);
				holder.select.setBackgroundColor(color);
				holder.newName.setBackgroundColor(color);
				holder.direction.setBackgroundColor(color);
				holder.from_background.setBackgroundColor(color);
				holder.to_background.setBackgroundColor(color);
				holder.name.setText(do_name);
				long mdate = nodeBean.modificationDate;

				// A date of 0 shows as blank instead of being formatted.
				String mD = mdate == 0 ? "" : C.df.format(mdate);

				holder.date.setText(mD);
				// For a directory whose new name is "-" or "?", the folder title is shown instead.
				if (nodeBean.isDirectory() && (new_name.equals("-") || new_name.equals("?"))) {
					holder.newName.setText(directory_title);
				} else {
					holder.newName.setText(new_name);
				}
			} catch (Exception e) {
				holder.name.setText(do_name);
				String errorMessage = "! " + e.getMessage();
				holder.newName.setText(errorMessage);
			}
		}
	}


	@Override public int getItemCount() {
		// A null list counts as zero rows.
		return (fileBeanList == null) ? 0 : fileBeanList.size();
	}
}
