/*
 * Maps AbstractResources slots to the full edition's generated R ids. Shared game code then
 * reaches drawables, views, layouts, sounds, strings and styles through Labyrinth.res, for example
 * layout_settings and id_cview in SettingsScreenActivity. StartUpActivity installs the instance.
 */
package se.cyreno.labyrinth.full;

import labyrinth.AbstractResources;

public class Res extends AbstractResources {
	
	/**
	 * Each assignment copies one int id and none depends on another, so their order does not
	 * matter; a field read before init runs still holds its inherited value.
	 */
	public void init() {
		//R.drawables
		drawable_ball = R.drawable.ball;
		drawable_ball_shadow = R.drawable.ball_shadow;
		drawable_goal = R.drawable.goal;
		drawable_hole = R.drawable.hole;
		drawable_ico_create_level= R.drawable.ico_create_level;
		drawable_ico_credits= R.drawable.ico_credits;
		drawable_ico_level_select = R.drawable.ico_level_select;
		drawable_ico_next= R.drawable.ico_next;
		drawable_ico_previous= R.drawable.ico_previous;
		drawable_ico_settings= R.drawable.ico_settings;
		drawable_ico_start= R.drawable.ico_start;
		drawable_ico_download_all = R.drawable.ico_download_all;
		// The field and resource names differ here (download_more maps to ico_more_levels), so
		// renaming the resource means editing this line by hand.
		drawable_ico_download_more = R.drawable.ico_more_levels;
		drawable_icon= R.drawable.icon;
		drawable_illusion= R.drawable.illusion;
		drawable_level_back= R.drawable.level_back;
		drawable_level_back_y= R.drawable.level_back_y;
		drawable_level_bouble= R.drawable.level_bouble;
		drawable_level_bouble_y= R.drawable.level_bouble_y;
		drawable_screen_background_black= R.drawable.screen_background_black;
		// The lite and full splash images are both mapped, at three screen sizes each.
		drawable_labyrinth_lite_320x480 = R.drawable.labyrinth_lite_320x480;
		drawable_labyrinth_lite_240x320 = R.drawable.labyrinth_lite_240x320;
		drawable_labyrinth_lite_480x854 = R.drawable.labyrinth_lite_480x854;
		drawable_labyrinth_full_320x480 = R.drawable.labyrinth_full_320x480;
		drawable_labyrinth_full_240x320 = R.drawable.labyrinth_full_240x320;
		drawable_labyrinth_full_480x854 = R.drawable.labyrinth_full_480x854;
		drawable_start_big = R.drawable.start_big;
		drawable_start_big_nedtryckt = R.drawable.start_big_nedtryckt;
		drawable_translucent_background = R.drawable.translucent_background;
		drawable_transparent_background = R.drawable.transparent_background;
		drawable_walls_480x720 = R.drawable.walls_480x720;
		drawable_floor_480x720 = R.drawable.floor_480x720;
		drawable_tex_box = R.drawable.tex_box;
		drawable_tex_back = R.drawable.tex_back;
		drawable_fall_hole_64x1024px = R.drawable.fall_hole_64x1024px;
		

		
	
		
		//R.ids
		id_TextView01=R.id.TextView01;
		id_btStart=R.id.btStart;
		// id_Banner takes the btBanner id.
		id_Banner=R.id.btBanner;
	    id_butCalibrate=R.id.butCalibrate;
	    id_creditview=R.id.creditview;
	    id_imgView=R.id.imgView;
	    // id_cview is the view SettingsScreenActivity casts to CalibrationView.
	    id_cview=R.id.cview;
	    
	    id_introText = R.id.introText;
	    id_linkText = R.id.linkText;
	    
	    id_labyrinth=R.id.labyrinth;
	    id_levelcompleted=R.id.levelcompleted;
	    
	    id_levelcompletedtext = R.id.levelcompletedtext;
	    id_levellistView=R.id.levellistView;
	    id_levelpackcompletedtext=R.id.levelpackcompletedtext;
	    id_listview=R.id.listview;
	    
	    id_mainview= R.id.mainview;
	    id_packcompleted = R.id.packcompleted;
	    id_settingslayout = R.id.settingslayout;
	    // These are the checkbox ids SettingsScreenActivity uses for the vibrate, sound and 3D
	    // settings.
	    id_chkVibrate = R.id.chkVibrate;
	    id_chkSound = R.id.chkSound;
	    id_chk3D = R.id.chk3D;
	    
		//R.layouts:
		layout_credits=R.layout.credits;
		layout_labyrinth=R.layout.labyrinth;
		layout_levelcompleted=R.layout.levelcompleted;
		layout_levellist=R.layout.levellist;
		layout_main=R.layout.main;
		layout_packcompleted=R.layout.packcompleted;

		// SettingsScreenActivity passes this layout to setContentView.
		layout_settings=R.layout.settings;
		
		
		//R.raw
		raw_hole_sounds=R.raw.hole_sounds;
		raw_ping_sounds=R.raw.ping_sounds;
		raw_wall_sound_light=R.raw.wall_sound_light;
		raw_wall_sound_medium=R.raw.wall_sound_medium;
		// The hard wall sound uses the plural wall_sounds_hard resource, unlike its light and
		// medium siblings.
		raw_wall_sound_hard=R.raw.wall_sounds_hard;
		
		//R.strings
		app_name=R.string.app_name;
		
		//R.styles
		style_Theme = R.style.Theme;
		style_Theme_Translucent=R.style.Theme_Translucent;
		style_Theme_Transparent=R.style.Theme_Transparent;
		
	}
	
	
	
}
