/*
 * Builds, once per process, the catalogs of pattern and color effects from the native library.
 * Each entry exposes its native index, display name, Pro flag and no-effect flag. Both static
 * lists are filled during class initialization by calls into the native wrapper, so the first use
 * of this class loads the native libraries. While building the lists, the constructor records
 * which entries the library reports as the no-effect color and pattern.
 */
package de.nortetro.warpcam;

import java.util.ArrayList;
import java.util.List;

public class Effect implements Comparable<Effect>
{
    /**
     * Holds one entry per native pattern index, in index order, so position i holds the effect
     * with index i.
     */
    private static List<Effect> m_patterns = new ArrayList<Effect>() {
        private static final long serialVersionUID = -3955921741869699669L;
        {
            int numPatterns = NativeWarpWrapper.getNumPatterns();
            for(int i = 0; i < numPatterns; i++) {
                add(new Effect(i, EffectType.PATTERN));
            }
        }
    };
    private static List<Effect> m_colors = new ArrayList<Effect>() {
        private static final long serialVersionUID = -6915972535452877077L;
        {
            int numColors = NativeWarpWrapper.getNumColors();
            for(int i = 0; i < numColors; i++) {
                add(new Effect(i, EffectType.COLOR));
            }
        }
    };

    public static List<Effect> getPatterns() {
        return m_patterns;
    }

    public static List<Effect> getColors() {
        return m_colors;
    }

    /**
     * These fields have no initializer, so the values the constructor assigns while the lists
     * above are built are kept. They stay null if no index matches the native no-effect index.
     */
    private static Effect m_colorNoEffect;
    private static Effect m_patternNoEffect;
    public static Effect getColorNoEffect()
    {
        return m_colorNoEffect;
    }

    public static Effect getPatternNoEffect()
    {
        return m_patternNoEffect;
    }

    enum EffectType {
        COLOR, PATTERN
    };
    public static final String KEY_PREFIX = "EFFECT_KEY_";
    private final int m_index;
    private final EffectType m_type;
    private final boolean m_isPro;
    private final boolean m_isNoEffect;
    private final String m_effectName;
    /**
     * The constructor is private, so the only instances are those in the two static lists.
     */
    private Effect(int index, EffectType type)
    {
        m_index = index;
        m_type = type;

        String name = null;
        switch(type) {
        case COLOR:
            name = NativeWarpWrapper.getColorName(index);
            m_isPro = NativeWarpWrapper.isColorPro(index);
            m_isNoEffect = index == NativeWarpWrapper.getNoEffectIndexColor();
            if(m_isNoEffect)
                m_colorNoEffect = this;
            break;
        case PATTERN:
            name = NativeWarpWrapper.getPatternName(index);
            m_isPro = NativeWarpWrapper.isPatternPro(index);
            m_isNoEffect = index == NativeWarpWrapper.getNoEffectIndexPattern();
            if(m_isNoEffect)
                m_patternNoEffect = this;
            break;
        default:
            m_isPro = false;
            m_isNoEffect = false;
        }
        // Pro effects get the suffix only when the app is not the Pro build. The display name, and
        // the preference key built from it, therefore differ between builds: a Pro effect named N
        // has key EFFECT_KEY_N (Pro) in the free build.
        if(m_isPro && !WarpCamApp.isPro()) {
            name += " (Pro)";
        }
        m_effectName = name;
    }

    public String getPrefKey()
    {
        return KEY_PREFIX + m_effectName;
    }

    public int getIndex()
    {
        return m_index;
    }

    public String getEffectName()
    {
        return m_effectName;
    }

    public boolean isPro()
    {
        return m_isPro;
    }

    public EffectType getType()
    {
        return m_type;
    }

    public boolean isNoEffect()
    {
        return m_isNoEffect;
    }

    /**
     * Hashes the same fields that equals compares. 1231 and 1237 are the values Boolean.hashCode
     * uses.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((m_effectName == null) ? 0 : m_effectName.hashCode());
        result = prime * result + m_index;
        result = prime * result + (m_isNoEffect ? 1231 : 1237);
        result = prime * result + (m_isPro ? 1231 : 1237);
        result = prime * result + ((m_type != null)? m_type.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        Effect other = (Effect) obj;
        if (m_effectName == null) {
            if (other.m_effectName != null)
                return false;
        } else if (!m_effectName.equals(other.m_effectName))
            return false;
        if (m_index != other.m_index)
            return false;
        if (m_isNoEffect != other.m_isNoEffect)
            return false;
        if (m_isPro != other.m_isPro)
            return false;
        if (m_type != other.m_type)
            return false;
        return true;
    }

    /**
     * Orders by descending index: comparing index 2 with index 5 gives 5 - 2 = 3, so index 5 sorts
     * first.
     */
    @Override
    public int compareTo(Effect another)
    {
        return another.m_index - m_index;
    }
}
