package app;

/** The battle's music setting. */
final class Menu {
    boolean enabled = true;
}
