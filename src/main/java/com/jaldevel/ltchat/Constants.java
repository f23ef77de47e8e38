package com.jaldevel.ltchat;

/**
 * The app's shared constants, implemented by its activities and plugins. It declares no
 * RESULT_* or COMMAND_* name: those come from Activity and from the WeChat SDK's ConstantsAPI.
 */
public interface Constants
{
}
