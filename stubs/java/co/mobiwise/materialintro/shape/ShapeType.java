// Stand-in for MaterialIntroView's ShapeType: the clear shape left over the target.
package co.mobiwise.materialintro.shape;

public enum ShapeType {
    CIRCLE,
    RECTANGLE
}
