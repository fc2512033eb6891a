/*
 * Pairs a filter type with an effect strength. The type is fixed once built, while the power can
 * be changed later, and the class is Serializable. The copy constructor takes both values from
 * another item, so later setPower calls on either item do not affect the other.
 */
package tv.soldevik.solo.model;

import java.io.Serializable;

import tv.soldevik.solo.opengl.FilterManager;
import tv.soldevik.solo.opengl.FilterType;

public class FilterItem implements Serializable {
    private final FilterType mType;
    private int mPower;

    public FilterItem(FilterItem item) {
        this.mType = item.getType();
        this.mPower = item.getPower();
    }

    // Takes the default power of the filter's effect
    public FilterItem(FilterType type) {
        this.mType = type;
        // Builds an effect instance through FilterManager solely to read its default percentage.
        this.mPower = FilterManager.createEffect(type).getDefaultPercentage();
    }

    public FilterItem(FilterType type, int power) {
        this.mType = type;
        this.mPower = power;
    }

    public FilterType getType() {
        return mType;
    }

    public int getPower() {
        return mPower;
    }

    public void setPower(int power) {
        this.mPower = power;
    }

    @Override
    public String toString() {
        return "FilterItem{" +
                "mType=" + mType +
                ", mPower=" + mPower +
                '}';
    }
}
