/*
 * Abstract Runnable base that only stores its constructor arguments in protected fields for
 * subclasses to read in run(); each constructor fills some of them.
 */
package com.syvimex.oha_api.utility;

public abstract class BaseTask implements Runnable {
    protected String value;
    protected String label;
    protected String suffix;
    protected int level;

    public BaseTask(String value) {
        this.value = value;
    }

    public BaseTask(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public BaseTask(String value, String label, String suffix) {
        this.value = value;
        this.label = label;
        this.suffix = suffix;
    }

    /**
     * The level-based constructors leave value, label and suffix null, and the text-based ones
     * leave level at 0.
     */
    public BaseTask(int level, String label) {
        this.level = level;
        this.label = label;
    }

    public BaseTask(int level) {
        this.level = level;
    }
}
