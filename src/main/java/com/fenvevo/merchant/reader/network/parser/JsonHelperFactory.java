package com.fenvevo.merchant.reader.network.parser;

import com.google.gson.Gson;

import org.json.JSONObject;

public final class JsonHelperFactory {
  private static final Parser PARSER = new Parser(new Gson());

  private JsonHelperFactory() {
  }

  public static Parser getParser() {
    return PARSER;
  }

  /**
   * Maps a JSON object onto a model class by its field names.
   */
  public static final class Parser {
    private final Gson mGson;

    Parser(Gson gson) {
      mGson = gson;
    }

    public <T> T parse(JSONObject json, Class<T> type) {
      return mGson.fromJson(json.toString(), type);
    }
  }
}
