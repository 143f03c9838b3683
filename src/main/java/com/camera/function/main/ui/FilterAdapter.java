/*
 * Feeds a RecyclerView strip of camera filters: the caller's built-in filter types first, then
 * each LUT filter pack that preferences mark as added, with thumbnails read from files in the
 * app's private files directory. reloadFilters rebuilds the adapter list and two parallel path
 * lists in the same pack order, so a LUT item finds its thumbnail by its offset past the built-in
 * count. Binding gives a fixed set of filter names a prime badge unless is_remove_ad or
 * is_prime_month is set. A click records whether the chosen filter is one of those names,
 * broadcasts a button-state update, moves the highlight and notifies the listener.
 */
package com.camera.function.main.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.camera.function.main.filter.helper.FilterHelper;
import com.camera.function.main.filter.helper.FilterType;
import com.camera.s9.camera.R;
import com.brinelin.imageeditlibrary.editimage.FilterShop.FilterShop;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public final class FilterAdapter extends RecyclerView.Adapter {
    /**
     * Adapter position whose name is drawn in the primary colour; a click at position 0 never
     * moves it, so only setSelectedIndex can select position 0.
     */
    int selectedIndex = 2; // 默认选中项
    /**
     * Rebuilt in place by reloadFilters, with built-in types first and then each added LUT pack;
     * it is never the list passed to the constructor.
     */
    List<FilterType> filterTypes;

    /**
     * Built-in types from the constructor, kept by reference and copied into filterTypes on every
     * reload; its size is the adapter position of the first LUT item.
     */
    private List<FilterType> initialFilters;
    /**
     * LUT file paths, one per LUT item and in the same order, so entry i belongs to adapter
     * position initialFilters.size()+i.
     */
    private List<String> lutPaths;
    /**
     * Thumbnail paths kept parallel to lutPaths; reloadFilters throws if the two lengths differ.
     */
    private ArrayList<String> lutThumbPaths;
    Context context;
    private Random random = new Random();
    private int randomIndex;

    /**
     * A click fires both callbacks with the adapter position, onFilterItemClicked first and then
     * onFilterSelected.
     */
    public interface OnFilterChangeListener {
        void onFilterSelected(int position);

        void onFilterItemClicked(int position, FilterType filterType);
    }

    OnFilterChangeListener filterChangeListener;

    public final void setOnFilterChangeListener(OnFilterChangeListener listener) {
        this.filterChangeListener = listener;
    }
    
	/**
	 * Adapter position where each LUT pack begins, set by reloadFilters only when that pack is
	 * present; an absent pack leaves its field at its previous value, 0 on the first load.
	 */
	int outsideRStart;
	int blackWhiteStart;
	int lifeStart;
	int portraitBStart;
	int portraitMStart;
	int seasideStart;
	int foodieStart;
	int stillLifeStart;
	int architectureStart;
	int outsideVStart;
	int seasonStart;

    /**
     * Loads the list at once, so the context must already reach the default preferences and the
     * files directory.
     */
    public FilterAdapter(Context context, List<FilterType> filterTypes) {
        this.initialFilters = filterTypes;
        this.context = context;
        reloadFilters();
        randomIndex = random.nextInt(2);
    }

    @Override
    public final int getItemCount() {
        return filterTypes == null ? 0 : filterTypes.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Views are looked up once and cached on the holder; onBindViewHolder checks each for
        // null, so a layout lacking one of these ids still binds.
        View view = LayoutInflater.from(context).inflate(R.layout.filter_item_layout, parent, false);
        FilterViewHolder holder = new FilterViewHolder(view);
        holder.thumbImage = (ImageView) view.findViewById(R.id.filter_thumb_image);
        holder.nameText = (TextView) view.findViewById(R.id.filter_thumb_name);
        holder.rootLayout = (FrameLayout) view.findViewById(R.id.filter_root);
        holder.primeIcon = (ImageView) view.findViewById(R.id.prime_icon);
        return holder;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int pos) {
        FilterViewHolder holder = (FilterViewHolder) viewHolder;
        // The click listener below captures pos and type from this bind; notifyDataSetChanged
        // after each selection rebinds every item with fresh values.
        final FilterType type = filterTypes.get(pos);
        
        // store filter
        if (type == FilterType.STORE) {
        	// The store tile shows the free or prime icon depending on whether either purchase
        	// flag is true, hides its name and badge, and never takes the selection colour.
        	if (holder.thumbImage != null) {
        		if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) ||
        				PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
    				holder.thumbImage.setImageResource(R.drawable.ic_filter_store_free);
    			} else {
    				holder.thumbImage.setImageResource(R.drawable.ic_filter_store_prime);
    			}
        	}
        	if (holder.nameText != null) holder.nameText.setVisibility(View.INVISIBLE);
			if (holder.primeIcon != null) {
				holder.primeIcon.setVisibility(View.GONE);
			}
        } else {
			// With either purchase flag set, no filter shows the prime badge.
			if (PreferenceManager.getDefaultSharedPreferences(context)
					.getBoolean("is_remove_ad", false)
					|| PreferenceManager.getDefaultSharedPreferences(context)
							.getBoolean("is_prime_month", false)) {
				if (holder.primeIcon != null) {
					holder.primeIcon.setVisibility(View.GONE);
				}
			} else {
				String name = FilterHelper.getFilterName(type);
				// Names in this list get the badge and all others hide it. The click handler
				// repeats the same list, so a name added to one must be added to the other or the
				// badge and the stored prime flag disagree.
				if (!(name.equals("Pink") || name.equals("Rococo")
						|| name.equals("Rosy") || name.equals("Nature")
						|| name.equals("Color") || name.equals("Gray Scale")
						|| name.equals("Romance") || name.equals("Nostalgia")
						|| name.equals("Sakura") || name.equals("Urban")
						|| name.equals("Refraction") || name.equals("Toaster")
						|| name.equals("Sunset") || name.equals("Reminiscence")
						|| name.equals("Sunrise") || name.equals("Vignette")
						|| name.equals("Crayon") || name.equals("Walden")
						|| name.equals("Sundown") || name.equals("Printing")
						|| name.equals("Valencia") || name.equals("Helsinki")
						|| name.equals("Clean") || name.equals("Athens")
						|| name.equals("Inkwell") || name.equals("Fiji")
						|| name.equals("Black Cat")
						|| name.equals("Black White") || name.equals("Grass")
						|| name.equals("Lolita"))) {
					if (holder.primeIcon != null) {
						holder.primeIcon.setVisibility(View.GONE);
					}
				} else {
					if (holder.primeIcon != null) {
						holder.primeIcon.setVisibility(View.VISIBLE);
					}
				}
			}
			 if (holder.thumbImage != null) {
				 // Example: with 20 built-in types, the item at position 23 reads thumbnail entry
				 // 3. A file that cannot be decoded gives a null bitmap and leaves the thumbnail
				 // empty.
				 if (FilterHelper.isLutFilter(type)) {
					 // LUT 滤镜缩略图从初始滤镜之后开始对应
					 String path = lutThumbPaths.get(pos - initialFilters.size());
			    		holder.thumbImage.setImageBitmap(BitmapFactory.decodeFile(path));
				 } else {
			    		holder.thumbImage.setImageBitmap(FilterHelper.getFilterThumbnail(context, type));
				 }
		    }
			if (holder.nameText != null) {
				holder.nameText.setVisibility(View.VISIBLE);
				holder.nameText.setText(FilterHelper.getFilterName(type));
			}
	        // Only the name colour marks the selection.
	        if (pos == selectedIndex) {
	        	if (holder.nameText != null) holder.nameText.setTextColor(context.getResources().getColor(R.color.primary_color));
	        } else {
	        	if (holder.nameText != null) holder.nameText.setTextColor(Color.WHITE);
	        }
        }
      
        if (holder.rootLayout != null) {
            // A fresh listener is attached on every bind and replaces the one from this view's
            // previous binding.
            holder.rootLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
        			// With either purchase flag set, the prime bookkeeping is skipped and only the
        			// selection and listener steps below run.
        			if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_remove_ad", false) ||
        					PreferenceManager.getDefaultSharedPreferences(context).getBoolean("is_prime_month", false)) {
        				
        			} else {
        				String name = FilterHelper.getFilterName(type);
                    	if (name.equals("Pink") || name.equals("Rococo") || name.equals("Rosy") ||
                    			name.equals("Nature") || name.equals("Color") || name.equals("Gray Scale") || 
                    			name.equals("Romance") || name.equals("Nostalgia") || name.equals("Sakura") || 
                    			name.equals("Urban") || name.equals("Refraction") || name.equals("Toaster") || 
                    			name.equals("Sunset") || name.equals("Reminiscence") || name.equals("Sunrise") || 
                    			name.equals("Vignette") || name.equals("Crayon") || name.equals("Walden") || 
                    			name.equals("Sundown") || name.equals("Printing") || name.equals("Valencia") || 
                    			name.equals("Helsinki") || name.equals("Clean") || name.equals("Athens") || 
                    			name.equals("Inkwell") || name.equals("Fiji") || name.equals("Black Cat") || 
                    			name.equals("Black White") || name.equals("Grass") || name.equals("Lolita")) {
                    		// A badged filter sets take_filter_photo_to_prime to true, even when
                    		// clicked at position 0.
                    		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_filter_photo_to_prime", true).apply();
                    	} else {
                    		// A non-badged filter clears the flag, except at position 0, where the
                    		// previous value stays.
                    		if (pos != 0) PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("take_filter_photo_to_prime", false).apply();
                    	}
                    	// The local broadcast lets the capture button reread the flag; apply
                    	// updates the in-memory preferences at once, so a receiver reads the new
                    	// value.
                    	LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("update_takephoto_btn_state"));
        			}
                    // Position 0 still reaches the listener but never moves the highlight; any
                    // other position rebinds the whole list to recolour the old and new names.
                    if (pos != 0) {
                        selectedIndex = pos;
                        notifyDataSetChanged();
                    }

                    if (filterChangeListener != null) {
                        filterChangeListener.onFilterItemClicked(pos, filterTypes.get(pos));
                    
                        filterChangeListener.onFilterSelected(pos);
                    }
                }
            });
        }
    }

    /**
     * Holds the four views found in onCreateViewHolder; any of them may be null.
     */
    final class FilterViewHolder extends RecyclerView.ViewHolder {
        ImageView thumbImage;
        TextView nameText;
        FrameLayout rootLayout;
        ImageView primeIcon;

        public FilterViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * The index is not range-checked: one outside the list leaves every name white. Every item is
     * rebound.
     */
    public final void setSelectedIndex(int index) {
        this.selectedIndex = index;
       notifyDataSetChanged();
    }

    /**
     * Runs from the constructor and may run again later. It makes no notify call, so an attached
     * RecyclerView sees the new list only after the caller notifies it.
     */
    public final void reloadFilters() {
        if (filterTypes == null) {
            filterTypes = new ArrayList<>();
        } else {
            // Cleared in place rather than replaced, so the same list object stays in use across
            // reloads.
            filterTypes.clear();
        }

        filterTypes.addAll(initialFilters);
        
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Each pack key holds an int flag. Only the value 1 adds the pack; 0, which is the default
		// for a missing key, or any other value leaves it out.
		int outsideRIsAdd = prefs.getInt("outside_r", 0);
		int blackWhiteIsAdd = prefs.getInt("blackwhite", 0);
		int lifeIsAdd = prefs.getInt("life", 0);
		int portraitBIsAdd = prefs.getInt("portrait_b", 0);
		int portraitMIsAdd = prefs.getInt("portrait_m", 0);
		int seasideIsAdd = prefs.getInt("seaside_a", 0);
		int foodieIsAdd = prefs.getInt("foodie_a", 0);
		int stillLifeIsAdd = prefs.getInt("stilllife_c", 0);
		int architectureIsAdd = prefs.getInt("architecture_m", 0);
		int outsideVIsAdd = prefs.getInt("outside_v", 0);
		int seasonIsAdd = prefs.getInt("season", 0);
		
		ArrayList<FilterType> outsideRFilters = null;
		ArrayList<FilterType> blackWhiteFilters = null;
		ArrayList<FilterType> lifeFilters = null;
		ArrayList<FilterType> portraitBFilters = null;
		ArrayList<FilterType> portraitMFilters = null;
		ArrayList<FilterType> seasideFilters = null;
		ArrayList<FilterType> foodieFilters = null;
		ArrayList<FilterType> stillLifeFilters = null;
		ArrayList<FilterType> architectureFilters = null;
		ArrayList<FilterType> outsideVFilters = null;
		ArrayList<FilterType> seasonFilters = null;
		
		if (outsideRIsAdd == 1) {
			outsideRFilters = FilterHelper.getLutFilterTypes("outside_r");
		}
		
		if (blackWhiteIsAdd == 1) {
			blackWhiteFilters = FilterHelper.getLutFilterTypes("blackwhite");
		}
		
		if (lifeIsAdd == 1) {
			lifeFilters = FilterHelper.getLutFilterTypes("life");
		}
		
		if (portraitBIsAdd == 1) {
			portraitBFilters = FilterHelper.getLutFilterTypes("portrait_b");
		}
		
		if (portraitMIsAdd == 1) {
			portraitMFilters = FilterHelper.getLutFilterTypes("portrait_m");
		}
		
		if (seasideIsAdd == 1) {
			seasideFilters = FilterHelper.getLutFilterTypes("seaside_a");
		}
		
		if (foodieIsAdd == 1) {
			foodieFilters = FilterHelper.getLutFilterTypes("foodie_a");
		}
		
		if (stillLifeIsAdd == 1) {
			stillLifeFilters = FilterHelper.getLutFilterTypes("stilllife_c");
		}
		
		if (architectureIsAdd == 1) {
			architectureFilters = FilterHelper.getLutFilterTypes("architecture_m");
		}
		
		if (outsideVIsAdd == 1) {
			outsideVFilters = FilterHelper.getLutFilterTypes("outside_v");
		}
		
		if (seasonIsAdd == 1) {
			seasonFilters = FilterHelper.getLutFilterTypes("season");
		}
		
			// Packs are appended in this fixed order. The path lists below must follow the same
			// order, so that LUT number i lines up with list position initialFilters.size()+i.
			if (outsideRFilters != null) {
				// The start is the list size before appending; for example, 20 built-ins and a
				// 12-type outside_r pack give outsideRStart 20 and, if blackwhite is added,
				// blackWhiteStart 32.
				outsideRStart = filterTypes.size();
				filterTypes.addAll(outsideRFilters);
			}
			
			if (blackWhiteFilters != null) {
				blackWhiteStart = filterTypes.size();
				filterTypes.addAll(blackWhiteFilters);
			}
			
			if (lifeFilters !=null) {
				lifeStart = filterTypes.size();
				filterTypes.addAll(lifeFilters);
			}
			
			if (portraitBFilters != null) {
				portraitBStart = filterTypes.size();
				filterTypes.addAll(portraitBFilters);
			}
			
			if (portraitMFilters != null) {
				portraitMStart = filterTypes.size();
				filterTypes.addAll(portraitMFilters);
			}
			
			if (seasideFilters != null) {
				seasideStart = filterTypes.size();
				filterTypes.addAll(seasideFilters);
			}
			
			if (foodieFilters != null) {
				foodieStart = filterTypes.size();
				filterTypes.addAll(foodieFilters);
			}
			
			if (stillLifeFilters != null) {
				stillLifeStart = filterTypes.size();
				filterTypes.addAll(stillLifeFilters);
			}
			
			if (architectureFilters != null) {
				architectureStart = filterTypes.size();
				filterTypes.addAll(architectureFilters);
			}
			
			if (outsideVFilters != null) {
				outsideVStart = filterTypes.size();
				filterTypes.addAll(outsideVFilters);
			}
			
			if (seasonFilters != null) {
				seasonStart = filterTypes.size();
				filterTypes.addAll(seasonFilters);
			}

        // New lists on every reload, so indices taken from an earlier load must not be reused.
        lutPaths = new ArrayList<>();
        lutThumbPaths = new ArrayList<>();
        // Pack files are looked up under the app's internal files directory.
        File lutFileDir = context.getFilesDir();
        String parentPath = lutFileDir.getAbsolutePath();
        
		String[] outsideRPaths = null;
		String[] blackWhitePaths = null;
		String[] lifePaths = null;
		String[] portraitBPaths = null;
		String[] portraitMPaths = null;
		String[] seasidePaths = null;
		String[] foodiePaths = null;
		String[] stillLifePaths = null;
		String[] architecturePaths = null;
		String[] outsideVPaths = null;
		String[] seasonPaths = null;

		String[] outsideRThumbPaths = null;
		String[] blackWhiteThumbPaths = null;
		String[] lifeThumbPaths = null;
		String[] portraitBThumbPaths = null;
		String[] portraitMThumbPaths = null;
		String[] seasideThumbPaths = null;
		String[] foodieThumbPaths = null;
		String[] stillLifeThumbPaths = null;
		String[] architectureThumbPaths = null;
		String[] outsideVThumbPaths = null;
		String[] seasonThumbPaths = null;
		
		// Gated by the same flags as the types above, so a pack contributes both types and paths
		// or neither; the type count is never compared with the path count, only the two path
		// lists with each other.
		if (outsideRIsAdd == 1) {
			outsideRPaths = FilterShop.getLutPaths(parentPath, "outside_r");
			outsideRThumbPaths = FilterShop.getLutThumbPaths(parentPath, "outside_r");
		}
		
		if (blackWhiteIsAdd == 1) {
			blackWhitePaths = FilterShop.getLutPaths(parentPath, "blackwhite");
			blackWhiteThumbPaths = FilterShop.getLutThumbPaths(parentPath, "blackwhite");
		}
		
		if (lifeIsAdd == 1) {
			lifePaths = FilterShop.getLutPaths(parentPath, "life");
			lifeThumbPaths = FilterShop.getLutThumbPaths(parentPath, "life");
		}
		
		if (portraitBIsAdd == 1) {
			portraitBPaths = FilterShop.getLutPaths(parentPath, "portrait_b");
			portraitBThumbPaths = FilterShop.getLutThumbPaths(parentPath, "portrait_b");
		}
		
		if (portraitMIsAdd == 1) {
			portraitMPaths = FilterShop.getLutPaths(parentPath, "portrait_m");
			portraitMThumbPaths = FilterShop.getLutThumbPaths(parentPath, "portrait_m");
		}
		
		if (seasideIsAdd == 1) {
			seasidePaths = FilterShop.getLutPaths(parentPath, "seaside_a");
			seasideThumbPaths = FilterShop.getLutThumbPaths(parentPath, "seaside_a");
		}
		
		if (foodieIsAdd == 1) {
			foodiePaths = FilterShop.getLutPaths(parentPath, "foodie_a");
			foodieThumbPaths = FilterShop.getLutThumbPaths(parentPath, "foodie_a");
		}
		
		if (stillLifeIsAdd == 1) {
			stillLifePaths = FilterShop.getLutPaths(parentPath, "stilllife_c");
			stillLifeThumbPaths = FilterShop.getLutThumbPaths(parentPath, "stilllife_c");
		}
		
		if (architectureIsAdd == 1) {
			architecturePaths = FilterShop.getLutPaths(parentPath, "architecture_m");
			architectureThumbPaths = FilterShop.getLutThumbPaths(parentPath, "architecture_m");
		}
		
		if (outsideVIsAdd == 1) {
			outsideVPaths = FilterShop.getLutPaths(parentPath, "outside_v");
			outsideVThumbPaths = FilterShop.getLutThumbPaths(parentPath, "outside_v");
		}
		
		if (seasonIsAdd == 1) {
			seasonPaths = FilterShop.getLutPaths(parentPath, "season");
			seasonThumbPaths = FilterShop.getLutThumbPaths(parentPath, "season");
		}

			// Appended in the same pack order as filterTypes, which keeps the thumbnail index
			// computed in onBindViewHolder pointing at the right pack.
			if (outsideRPaths != null) {
				Collections.addAll(lutPaths, outsideRPaths);
				Collections.addAll(lutThumbPaths, outsideRThumbPaths);
			}
			
			if (blackWhitePaths != null) {
				Collections.addAll(lutPaths, blackWhitePaths);
				Collections.addAll(lutThumbPaths, blackWhiteThumbPaths);
			}
			
			if (lifePaths != null) {
				Collections.addAll(lutPaths, lifePaths);
				Collections.addAll(lutThumbPaths, lifeThumbPaths);
			}
			
			if (portraitBPaths != null) {
				Collections.addAll(lutPaths, portraitBPaths);
				Collections.addAll(lutThumbPaths, portraitBThumbPaths);
			}
			
			if (portraitMPaths != null) {
				Collections.addAll(lutPaths, portraitMPaths);
				Collections.addAll(lutThumbPaths, portraitMThumbPaths);
			}
			
			if (seasidePaths != null) {
				Collections.addAll(lutPaths, seasidePaths);
				Collections.addAll(lutThumbPaths, seasideThumbPaths);
			}
			
			if (foodiePaths != null) {
				Collections.addAll(lutPaths, foodiePaths);
				Collections.addAll(lutThumbPaths, foodieThumbPaths);
			}
			
			if (stillLifePaths != null) {
				Collections.addAll(lutPaths, stillLifePaths);
				Collections.addAll(lutThumbPaths, stillLifeThumbPaths);
			}
			
			if (architecturePaths != null) {
				Collections.addAll(lutPaths, architecturePaths);
				Collections.addAll(lutThumbPaths, architectureThumbPaths);
			}
			
			if (outsideVPaths !=null) {
				Collections.addAll(lutPaths, outsideVPaths);
				Collections.addAll(lutThumbPaths, outsideVThumbPaths);
			}
			
			if (seasonPaths != null) {
				Collections.addAll(lutPaths, seasonPaths);
				Collections.addAll(lutThumbPaths, seasonThumbPaths);
			}

        // Throws instead of continuing when the LUT and thumbnail counts differ, since every later
        // entry would then pair a thumbnail with the wrong LUT.
        if (lutPaths.size() != lutThumbPaths.size()) {
            throw new RuntimeException("Lut filter count exception!");
        }
    }
    
    /**
     * Returns a LUT file path. The position is counted within lutPaths, not within the adapter.
     */
    public final String getLutPath(int position) {
        // Throws IndexOutOfBoundsException for a position outside the loaded LUT files; for
        // example, with 20 built-in types, adapter position 23 becomes position 3 here.
        return lutPaths.get(position);
    }
}
