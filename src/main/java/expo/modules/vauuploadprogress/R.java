package expo.modules.vauuploadprogress;

public final class R {
  private R() {}
}
