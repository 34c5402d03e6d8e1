// Stand-in for an SDK 36 class that Robolectric 4.18.1's ShadowWallpaperManager names; without it WallpaperManager fails to load at sdk 35.
package android.app.wallpaper; public final class WallpaperDescription {}
