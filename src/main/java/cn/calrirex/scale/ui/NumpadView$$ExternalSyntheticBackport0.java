package cn.calrirex.scale.ui;

/**
 * Declares no members and, being final, cannot be subclassed.
 */
public final class NumpadView$$ExternalSyntheticBackport0 {
}
