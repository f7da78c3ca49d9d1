package expo.modules.vauproximity;

public final class R {
  private R() {}
}
