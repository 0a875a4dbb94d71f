package com.fendavel.irisco.wuws.response;

/**
 * Answer of AppSettings/Set (the quick buttons the user chose): the envelope, whose result tells whether the
 * settings were stored.
 */
public class AppSettingsSet extends ResponseJson {
}
