package expo.modules.vaufilepreview;

public final class R {
  private R() {}
}
