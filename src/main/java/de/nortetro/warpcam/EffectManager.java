/*
 * Keeps, per SharedPreferences instance, the pattern and color effects the user has left enabled.
 * Each effect has a boolean preference, keyed by its preference key and true by default, that
 * decides whether it is included; the lists keep catalog order. The manager listens to the
 * preferences and rebuilds both lists whenever an effect key changes. It also maps native indices
 * and display names to entries of the filtered lists.
 */
package de.nortetro.warpcam;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.WeakHashMap;

public class EffectManager implements SharedPreferences.OnSharedPreferenceChangeListener
{
    private static Object m_lock = new Object();
    /**
     * A WeakHashMap entry can be dropped once its preferences key is no longer strongly reachable.
     */
    private static WeakHashMap<SharedPreferences, EffectManager> m_instances = new WeakHashMap<SharedPreferences, EffectManager>();
    public static EffectManager getEffectManager(SharedPreferences prefs)
    {
        // Guards lookup and insert together so that concurrent callers get the same manager.
        synchronized(m_lock) {
            EffectManager manager = m_instances.get(prefs);
            if(manager == null) {
                manager = new EffectManager(prefs);
                m_instances.put(prefs, manager);
            }
            return manager;
        }
    }

    private List<Effect> m_availablePatterns;
    private List<Effect> m_availableColors;

    /**
     * The view wraps whichever list is current at call time. A rebuild replaces the list instead
     * of changing it, so views returned earlier keep the old contents.
     */
    public List<Effect> availableColorEffects()
    {
        return Collections.unmodifiableList(m_availableColors);
    }

    public List<Effect> availablePatternEffects()
    {
        return Collections.unmodifiableList(m_availablePatterns);
    }

    public boolean containsPatternEffect(Effect effect)
    {
        return m_availablePatterns.contains(effect);
    }

    public boolean containsColorEffect(Effect effect)
    {
        return m_availableColors.contains(effect);
    }

    /**
     * Maps a native index to its position in the filtered list, or -1 if it is hidden or unknown.
     * With patterns 0 to 4 and pattern 1 hidden, patternIndex(3) returns 2.
     */
    public int patternIndex(int patternEffect)
    {
        for(int i = 0; i < m_availablePatterns.size(); i++) {
            if(m_availablePatterns.get(i).getIndex() == patternEffect) {
                return i;
            }
        }
        return -1;
    }

    public int colorIndex(int colorEffect)
    {
        for(int i = 0; i < m_availableColors.size(); i++) {
            if(m_availableColors.get(i).getIndex() == colorEffect) {
                return i;
            }
        }
        return -1;
    }

    public Effect getPatternEffect(String effectName)
    {
        return getEffect(effectName, m_availablePatterns);
    }

    public Effect getColorEffect(String effectName)
    {
        return getEffect(effectName, m_availableColors);
    }

    /**
     * Compares display names, which in the free build include the Pro suffix.
     */
    private Effect getEffect(String name, List<Effect> list)
    {
        for(Effect e : list) {
            if(e.getEffectName().equals(name))
                return e;
        }
        return null;
    }

    private void setUpEffects(SharedPreferences sharedPreferences)
    {
        m_availablePatterns = new ArrayList<Effect>();
        m_availableColors = new ArrayList<Effect>();
        List<Effect> origPatternList = Effect.getPatterns();
        List<Effect> origColorList = Effect.getColors();
        for(Effect e : origPatternList) {
            boolean show = sharedPreferences.getBoolean(e.getPrefKey(), true);
            if(show) {
                m_availablePatterns.add(e);
            }
        }
        for(Effect e : origColorList) {
            boolean show = sharedPreferences.getBoolean(e.getPrefKey(), true);
            if(show) {
                m_availableColors.add(e);
            }
        }
    }

    private EffectManager(SharedPreferences prefs)
    {
        setUpEffects(prefs);
        prefs.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key)
    {
        if(key.startsWith(Effect.KEY_PREFIX)) {
            setUpEffects(sharedPreferences);
        }
    }

}
