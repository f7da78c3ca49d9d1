package expo.modules.vaucrash;

public final class R {
  private R() {}
}
