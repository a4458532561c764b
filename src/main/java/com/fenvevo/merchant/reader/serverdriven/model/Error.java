package com.fenvevo.merchant.reader.serverdriven.model;

/**
 * The "error" object of a JSON-RPC response.
 */
public class Error {
  private Integer code;

  public Integer getCode() {
    return code;
  }
}
