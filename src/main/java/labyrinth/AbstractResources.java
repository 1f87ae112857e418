/*
 * Holds integer handles for drawables, view ids, layouts, raw sounds, the app name and themes as
 * public mutable fields that all start at 0. A concrete subclass fills them in its init().
 * Labyrinth keeps one instance in its static res field, so other code reads a handle by field name
 * and never names a concrete resource class.
 */
package labyrinth;

public abstract class AbstractResources {

    /**
     * Drawable handles: ball bitmaps with shadow variants, level tiles, menu icons and button
     * images, each with its pressed variant where one exists.
     */
    public int drawable_ball = 0;
    public int drawable_ball3D = 0;
    public int drawable_ball_shadow = 0;
    public int drawable_ball_shadow_d = 0;
    public int drawable_ball_shadow_dr = 0;
    public int drawable_ball_shadow_r = 0;
    public int drawable_box_horiz = 0;
    public int drawable_goal = 0;
    public int drawable_hole = 0;
    public int drawable_ico_create_level = 0;
    public int drawable_ico_credits = 0;
    public int drawable_ico_download_all = 0;
    public int drawable_ico_download_more = 0;
    public int drawable_ico_level_select = 0;
    public int drawable_ico_next = 0;
    public int drawable_ico_previous = 0;
    public int drawable_ico_settings = 0;
    public int drawable_ico_start = 0;
    public int drawable_icon = 0;
    public int drawable_illusion = 0;
    public int drawable_level_back = 0;
    public int drawable_level_back_y = 0;
    public int drawable_level_bouble = 0;
    public int drawable_level_bouble_y = 0;
    public int drawable_progress = 0;
    public int drawable_screen_background_black = 0;
    /**
     * Size-suffixed handles name the same kind of image at a given pixel size, so init() can point
     * each at the bitmap for one screen size.
     */
    public int drawable_labyrinth_full_320x480 = 0;
    public int drawable_labyrinth_lite_320x480 = 0;
    public int drawable_start_big = 0;
    public int drawable_start_big_nedtryckt = 0;
    public int drawable_translucent_background = 0;
    public int drawable_transparent_background = 0;
    public int drawable_full_version = 0;
    public int drawable_full_version_down = 0;
    public int drawable_bt_continue = 0;
    public int drawable_bt_continue_down = 0;

    public int drawable_labyrinth_lite_480x854 = 0;
    public int drawable_labyrinth_full_480x854 = 0;
    public int drawable_labyrinth_lite_240x320 = 0;
    public int drawable_labyrinth_full_240x320 = 0;
    public int drawable_walls_480x720 = 0;
    public int drawable_floor_480x720 = 0;

    public int drawable_tex_box = 0;
    public int rawable_tex_box = 0;
    public int drawable_tex_back = 0;

    /**
     * Texture handles, unlike the ones above, carry the bitmap size in the name.
     */
    public int drawable_fall_hole_64x1024px = 0;
    public int drawable_progress_256 = 0;


    /**
     * View id handles, looked up inside the layouts listed further down.
     */
    public int id_TextView01 = 0;
    public int id_btStart = 0;
    public int id_butCalibrate = 0;

    public int id_creditview = 0;

    public int id_cview = 0;
    public int id_introText = 0;
    public int id_imgView = 0;
    public int id_imgViewFull = 0;
    public int id_labyrinth = 0;

    public int id_levelcompleted = 0;
    public int id_levelcompletedtext = 0;
    public int id_levellistView = 0;
    public int id_levelpackcompletedtext = 0;
    public int id_listview = 0;
    public int id_mainview  = 0;
    public int id_packcompleted  = 0;

    /**
     * These seven have no initializer, but Java defaults an int field to 0, so they start out the
     * same as every other handle.
     */
    public int id_settingslayout;
    public int id_web;
    public int id_chkVibrate;
    public int id_chkSound;
    public int id_chk3D;
    public int id_linkText;
    public int id_Banner  = 0;

    /**
     * Layout handles, one per screen or dialog.
     */
    public int layout_credits = 0;
    public int layout_labyrinth = 0;
    public int layout_levelcompleted = 0;
    public int layout_levellist = 0;
    public int layout_main = 0;
    public int layout_mainlite = 0;
    public int layout_packcompleted = 0;
    public int layout_settings = 0;
    
    /**
     * Raw sound handles; the wall sound comes in light, medium and hard variants.
     */
    public int raw_ball_sounds = 0;
    public int raw_hole_sounds = 0;
    public int raw_ping_sounds = 0;
    public int raw_wall_sound_light = 0;
    public int raw_wall_sound_medium = 0;
    public int raw_wall_sound_hard = 0;

    public int app_name = 0;

    public int style_Theme = 0;
    public int style_Theme_Translucent = 0;
    public int style_Theme_Transparent = 0;

    /**
     * Subclasses assign the real handles here. Until it runs, every field reads 0, so init() must
     * be called before any handle is used.
     */
    public abstract void init();
}
