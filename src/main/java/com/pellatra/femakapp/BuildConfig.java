package com.pellatra.femakapp;

public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "eu.talvazo.pellatra";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 11;
  public static final String VERSION_NAME = "1.0.10";
  public static final String PARSE_APP_ID = "YOUR_PARSE_APP_ID";
  public static final String PARSE_CLIENT_KEY = "YOUR_PARSE_CLIENT_KEY";
  public static final String PARSE_REST_KEY = "YOUR_PARSE_REST_KEY";
  public static final String PARSE_SERVER_URL = System.getProperty("parse.server", "https://parseapi.back4app.com/");
  public static final String VERSION_BUILD_TYPE = "";
  public static final String MQTT_SERVER = System.getProperty("mqtt.server", "hairdresser.cloudmqtt.com");
  public static final String MQTT_USER = "client-app";
  public static final String MQTT_PORT = System.getProperty("mqtt.port", "15602");
  public static final String MQTT_PASS = "YOUR_MQTT_PASSWORD";
  public static final String FLURRY_API_KEY = "YOUR_FLURRY_API_KEY";
  public static final Boolean IS_DEBUG = false;
}
