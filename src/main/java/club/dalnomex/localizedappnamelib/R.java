package club.dalnomex.localizedappnamelib;

public final class R {
  private R() {}
}
