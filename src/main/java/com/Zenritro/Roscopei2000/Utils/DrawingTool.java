/*
 * DrawingView switches on these values to pick each gesture's paint and shape.
 */
package com.Zenritro.Roscopei2000.Utils;

/**
 * The tools offered by the drawing editor.
 */
public enum DrawingTool {
    PEN, ERASER, ARROW, CIRCLE, RECT, TEXT
}
