/*
 * Plain data holder for one embroidery thread: its yarn, id, display name, colour value and how
 * many stitches of a pattern use it. Equality and hashing cover all five fields. So two copies of
 * the same thread whose stitch counts differ are not equal.
 */
package cz.alvidor.fit.lagodali.xstitch.model;

import java.util.Objects;

/**
 * Stores data that are needed for the color.
 */
public class EmThread implements Cloneable {
    private String yarn;
    private String id;
    /**
     * The no-argument constructor leaves yarn and id null, but name starts as an empty string.
     */
    private String name = "";
    private int color;
    /**
     * Starts at zero and is only changed through the setter; nothing here derives it from a
     * pattern.
     */
    private int numOfStitchesInPattern = 0;


    public EmThread() {
    }

    public EmThread(String yarn, String id, String name, int color) {
        this.yarn = yarn;
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public String getYarn() {
        return yarn;
    }

    public void setYarn(String yarn) {
        this.yarn = yarn;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getNumOfStitchesInPattern() {
        return numOfStitchesInPattern;
    }

    public void setNumOfStitchesInPattern(int numOfStitchesInPattern) {
        this.numOfStitchesInPattern = numOfStitchesInPattern;
    }

    @Override
    public EmThread clone() {
        try {
            return (EmThread) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    @Override
    public boolean equals(Object other){
        boolean result = false;
        if (other == null) {
            return false;
        } else if(other == this) {
            return true;
        } else if (!(other instanceof EmThread)) {
            return false;
        }

        EmThread threadObj = (EmThread) other;
        // The stitch count is compared too, so the same yarn and id with counts 5 and 6 give
        // false.
        if (this.getYarn().equals(threadObj.getYarn()) && this.getId().equals(threadObj.getId()) && this.getName().equals(threadObj.getName()) && this.getNumOfStitchesInPattern() == threadObj.getNumOfStitchesInPattern() && this.getColor() == threadObj.getColor()){
            result = true;
        }

        return result;
    }

    /**
     * Built from the same five fields as equals, so equal threads hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(yarn, id, name, numOfStitchesInPattern, color);
    }
}
