/*
 * Lets the user pick a pattern and then a color, and returns both native indices to the caller.
 * The pattern list previews each pattern with the no-effect color. Tapping a pattern builds the
 * color list, which previews each color with that pattern, and tapping a color finishes with the
 * pair. Indices passed in as extras preselect the earlier choice.
 */
package de.nortetro.warpcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public class EffectSelectActivity extends Activity implements AdapterView.OnItemClickListener
{

    public static final String EXTRA_PATTERN_INDEX = "PATTERN_INDEX";
    public static final String EXTRA_COLOR_INDEX = "COLOR_INDEX";

    private ListView m_patternList;
    private ListView m_colorList;
    private EffectAdapter m_patternAdapter;
    private EffectAdapter m_colorAdapter;
    private EffectManager m_effectManager;
    /**
     * The native color index passed in, or -1. It is read again each time the color list is
     * rebuilt and on back.
     */
    private int m_oldColorEffect;
    /**
     * The native index of the pattern whose colors are shown; only setUpColorList sets it.
     */
    private int m_currentPatternEffect;
    private Bitmap m_bitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.effect_select);
        m_effectManager = EffectManager.getEffectManager(PreferenceManager.getDefaultSharedPreferences(this));
        m_patternList = (ListView) findViewById(R.id.pattern_effect_list);
        m_colorList = (ListView) findViewById(R.id.color_effect_list);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // The buffer-based render path sizes its input at four bytes per pixel, which matches
        // ARGB_8888.
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        m_bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.preview_img, opts);
        if(!m_bitmap.getConfig().equals(Bitmap.Config.ARGB_8888)) {
            // the decoder may ignore inPreferredConfig, so convert explicitly
            Bitmap bm = Bitmap.createBitmap(m_bitmap.getWidth(), m_bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            canvas.drawBitmap(m_bitmap, new Matrix(), null);
            m_bitmap.recycle();
            m_bitmap = bm;
        }
        int oldPatternEffect = -1;
        m_oldColorEffect = -1;
        Intent intent = getIntent();
        if(intent != null) {
            oldPatternEffect = intent.getIntExtra(EXTRA_PATTERN_INDEX, -1);
            m_oldColorEffect = intent.getIntExtra(EXTRA_COLOR_INDEX, -1);
        }
        // Passing a color effect makes the adapter list patterns, each rendered with the no-effect
        // color.
        m_patternAdapter = new EffectAdapter(this, m_effectManager, m_bitmap, Effect.getColorNoEffect());
        m_patternList.setAdapter(m_patternAdapter);
        m_patternList.setOnItemClickListener(this);
        m_patternList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        m_colorList.setOnItemClickListener(this);
        m_colorList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // -1 means no extra was given, or the pattern is hidden or unknown. Nothing is preselected,
        // and the color list stays empty until a pattern is tapped.
        int pIndex = m_effectManager.patternIndex(oldPatternEffect);
        if(pIndex >= 0) {
            // pIndex is a position in the filtered list, not a native index.
            m_patternList.setItemChecked(pIndex, true);
            m_patternList.setSelectionFromTop(pIndex, 100);
            setUpColorList(pIndex);
        }
    }

    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id)
    {
        // The pattern list is matched by reference and the color list by view id.
        if(parent == m_patternList) {
            setUpColorList(position);
        } else if(parent.getId() == m_colorList.getId()) {
            Effect curColor = m_colorAdapter.getEffect(position);
            // Returns native indices rather than list positions, because hidden effects shift
            // positions.
            returnIntent(m_currentPatternEffect, curColor.getIndex());
        }
    }

    private void returnIntent(int patternEffect, int colorEffect)
    {
        Intent data = new Intent();
        data.putExtra(WarpCamActivity.EXTRA_PATTERN_EFFECT, patternEffect);
        data.putExtra(WarpCamActivity.EXTRA_COLOR_EFFECT, colorEffect);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Back still returns RESULT_OK with the color passed in. With no pattern picked or no
        // color passed in, back cancels.
        if(m_colorAdapter == null || m_oldColorEffect < 0) {
            super.onBackPressed();
        } else {
            returnIntent(m_currentPatternEffect, m_oldColorEffect);
        }
    }

    private void setUpColorList(int position)
    {
        Effect curPattern = m_patternAdapter.getEffect(position);
        // Replacing the adapter discards the previous color previews; the new adapter renders
        // every color again with this pattern.
        m_colorAdapter = new EffectAdapter(this, m_effectManager, m_bitmap, curPattern);
        m_colorList.setAdapter(m_colorAdapter);
        m_currentPatternEffect = curPattern.getIndex();
        if(m_oldColorEffect >= 0) {
            // colorIndex gives -1 when the earlier color is now hidden.
            int cIndex = m_effectManager.colorIndex(m_oldColorEffect);
            m_colorList.setItemChecked(cIndex, true);
            m_colorList.setSelectionFromTop(cIndex, 100);
        }
    }
}
