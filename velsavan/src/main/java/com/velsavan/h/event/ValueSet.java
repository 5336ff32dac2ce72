/*
 * Mutable pair of an int value and pos with value-based equals, hashCode and toString; both fields
 * are also public, so they can be changed without the setters.
 */
package com.velsavan.h.event;

/**
 * 赋值集合
 */
public class ValueSet {
    public int value;
    public int pos;

    public int getValue() {
        return this.value;
    }

    public int getPos() {
        return this.pos;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setPos(int pos) {
        this.pos = pos;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ValueSet)) return false;
        final ValueSet other = (ValueSet) o;
        if (!other.canEqual(this)) return false;
        if (this.getValue() != other.getValue()) return false;
        if (this.getPos() != other.getPos()) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof ValueSet;
    }

    @Override
    public int hashCode() {
        // Folds the fields into the hash: value 2, pos 3 gives (1*59+2)*59+3 = 3602; equal objects
        // therefore always hash alike.
        final int PRIME = 59;
        int result = 1;
        result = result * PRIME + this.getValue();
        result = result * PRIME + this.getPos();
        return result;
    }

    @Override
    public String toString() {
        return "ValueSet(value=" + this.getValue() + ", pos=" + this.getPos() + ")";
    }
}
