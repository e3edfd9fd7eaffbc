/*
 * Supplies a list view with effects and rendered preview thumbnails. Given one fixed effect, it
 * lists the effects of the other type and renders each one combined with the fixed effect on a
 * shared original bitmap. Rendering runs on one background thread in list order. Each finished
 * task stores its bitmap in the slot for its list position and asks the UI thread to redraw, so a
 * row shows a placeholder until its preview is ready.
 */
package de.nortetro.warpcam;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EffectAdapter extends BaseAdapter {

    private final List<Effect> m_effects;
    private final Activity m_activity;
    /**
     * One slot per list position; a null entry means that preview is still rendering.
     */
    private final Bitmap[] m_bitmaps;
    private LayoutInflater m_inflater;
    private final int m_density;
    private final Bitmap m_original;

    /**
     * A single worker thread, so the renders run one after another in list order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    public EffectAdapter(Activity activity, EffectManager effectManager, Bitmap original, Effect effect)
    {
        m_original = original;
        m_activity = activity;
        m_inflater = (LayoutInflater)m_activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A pattern as the fixed effect yields the list of colors; any other type yields the list
        // of patterns.
        if(effect.getType().equals(Effect.EffectType.PATTERN)) {
            m_effects = effectManager.availableColorEffects();
        } else {
            m_effects = effectManager.availablePatternEffects();
        }
        // Must come after m_effects is assigned, since getCount reads its size.
        m_bitmaps = new Bitmap[getCount()];

        DisplayMetrics metrics = new DisplayMetrics();
        m_activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        m_density = metrics.densityDpi;

        for(int i = 0; i < m_effects.size(); i++) {
            RenderTask task;
            if(effect.getType().equals(Effect.EffectType.PATTERN)) {
                // RenderTask takes position, pattern index, then color index. Here the fixed
                // pattern is paired with each listed color; below, the fixed color is paired with
                // each listed pattern.
                task = new RenderTask(m_original, i, effect.getIndex(), m_effects.get(i).getIndex());
            } else {
                task = new RenderTask(m_original, i, m_effects.get(i).getIndex(), effect.getIndex());
            }
            executor.execute(task);
        }
    }

    private class RenderTask implements Runnable
    {
        private final Bitmap original;
        private final int patternIndex;
        private final int colorIndex;
        private final int position;

        public RenderTask(Bitmap original, int position, int patternIndex, int colorIndex)
        {
            this.original = original;
            this.patternIndex = patternIndex;
            this.colorIndex = colorIndex;
            this.position = position;
        }

        public void run()
        {
            // Recycle is false because every task, and the caller, share the same original bitmap.
            m_bitmaps[position] = NativeWarpWrapper.warpBitmap(
                    patternIndex, colorIndex, 0, false, original, false);
            final boolean sleep = false;
            if(sleep) {
                // mock a slow rendering process
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            // Adapter notifications belong on the UI thread, so the refresh is posted there after
            // the slot is written.
            m_activity.runOnUiThread(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }});
        }
    }

    public int getCount() {
        return m_effects.size();
    }

    public Object getItem(int position) {
        return m_effects.get(position);
    }

    public Effect getEffect(int position) {
        return m_effects.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        CheckedTextView textView;
        if(convertView == null) {
            textView = (CheckedTextView) m_inflater.inflate(R.layout.effect_list_item, parent, false);
        } else {
            textView = (CheckedTextView) convertView;
        }
        // Only the free build recolors rows: red for Pro effects, white otherwise. The Pro build
        // keeps the layout's text color.
        if(!WarpCamApp.isPro()) {
            if(m_effects.get(position).isPro()) {
                textView.setTextColor(0xffff0000);
            } else {
                textView.setTextColor(0xffffffff);
            }
        }
        textView.setText(m_effects.get(position).getEffectName());
        textView.setCompoundDrawablePadding(10);
        if(m_bitmaps[position] != null) {
            BitmapDrawable drawable = new BitmapDrawable(m_bitmaps[position]);
            // Scales the thumbnail to the screen density read in the constructor.
            drawable.setTargetDensity(m_density);
            textView.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
        } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.preview_img_proc, 0, 0, 0);
        }
        return textView;
    }

}
