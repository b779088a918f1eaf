// Stand-in for MaterialIntroView's Focus: how much of the target the clear circle covers
// (ALL: the whole target).
package co.mobiwise.materialintro.shape;

public enum Focus {
    ALL
}
