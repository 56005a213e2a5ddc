/*
 * Runs row deletes, updates and inserts against the Eloqua REST API for one session. authenticate
 * must run first: it queries the login server's /id endpoint and stores the standard and bulk API
 * base URLs, which resolveStandardUrl and resolveBulkUrl then put in front of table paths. Each
 * write reads the table, columns, key column index and row values from a RowContext request,
 * checks that the table allows the operation, resolves the table's path (falling back to the last
 * listed path) and sends the request through the session. Insert and update bodies come from
 * buildPayload, which hands field encoding to FieldValueWriter.
 */
package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.AbstractSession;
import com.ibm.fluidquery.eloquaphoenix.api.DataRequest;
import com.ibm.fluidquery.eloquaphoenix.api.Result;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.ExceptionFactory;
import com.ibm.fluidquery.eloquaphoenix.api.core.CharsetUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.CoreUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.RowChange;
import com.ibm.fluidquery.eloquaphoenix.api.core.StringUtils;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrSettings;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ChangeResult;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrTable;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ApiEndpoint;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.ZephyrDataType;

/*

Eloqua table operations

 */
public class EloquaTableAdapter extends AbstractSession {

  /**
   * Null until authenticate runs; every resolve call depends on it being set first.
   */
  private String          standardApiUrl;
  /**
   * Bulk API base URL, set together with standardApiUrl by authenticate and read only by
   * resolveBulkUrl.
   */
  private String          bulkApiUrl;

  /**
   * Builds the errors thrown when a table forbids the requested operation or has no usable insert
   * path.
   */
  private final ZephyrSettings errorFactory;

  public ZephyrSettings getErrorFactory() {
    return errorFactory;
  }

  /**
   * Replaces the {version} placeholder in both base URL templates, so "…/REST/{version}/" becomes
   * "…/REST/2.0/".
   */
  private static final String API_VERSION = "2.0";

  public EloquaTableAdapter(Session sess) {
    super(sess);

    // The session's exception factory must be a ZephyrSettings, or this cast throws
    // ClassCastException.
    this.errorFactory = (ZephyrSettings) sess.getExceptionFactory();
  }

  @Override
  public void authenticate(Session sess) throws AuthException {
    // A blank or missing serverName option falls back to the default login host.
    String serverName = sess.getSessionOptions().getString("serverName");
    if (CoreUtils.isBlank(serverName)) {
      serverName = "login.eloqua.com";
    }

    HttpGet get = new HttpGet("https://" + serverName + "/id");
    // The identity response is JSON, and the base URLs are read from it by slash-separated node
    // paths.
    CharsetUtils response = sess.execute(get, RequestKind.API, null, "login");

    standardApiUrl = StringUtils
        .textOrDefault(StringUtils.findNode(response.getJson(), "urls/apis/rest/standard"), null)
        .replace("{version}", API_VERSION);
    bulkApiUrl = StringUtils
        .textOrDefault(StringUtils.findNode(response.getJson(), "urls/apis/rest/bulk"), null)
        .replace("{version}", API_VERSION);
  }

  @Override
  public void logout(Session sess) throws AuthException {
    /* EMPTY */
  }

  final String resolveStandardUrl(String path) {
    // Drops one leading slash from path before appending it, so "/data/contact" and "data/contact"
    // resolve to the same URL; an empty path throws StringIndexOutOfBoundsException.
    return standardApiUrl + (path.charAt(0) == '/' ? path.substring(1) : path);
  }

  final String resolveBulkUrl(String path) {
    return bulkApiUrl + (path.charAt(0) == '/' ? path.substring(1) : path);
  }

  @Override
  public Result delete(Session sess, DataRequest request) throws AuthException {

    // The request must be a RowContext, or this cast throws ClassCastException.
    ZephyrTable entity = ((RowContext) request).entity;

    if (!entity.isDeletable()) {
      throw errorFactory.createError("The table " + entity.getName() + " is marked read-only.");
    }

    ColumnMetadata[] fields = ((RowContext) request).fields;
    int index = ((RowContext) request).index;
    Object[] values = ((RowContext) request).values;

    String deletePath = entity.getDeletePath();
    if (null == deletePath) {
      ApiEndpoint[] entityLinks = entity.getPaths();
      // With no dedicated delete path, the table's last listed path is used; an empty path array
      // throws ArrayIndexOutOfBoundsException.
      deletePath = entityLinks[entityLinks.length - 1].getPath();
    }

    String deleteUrl = resolveStandardUrl(deletePath);
    ZephyrField field = (ZephyrField) fields[index].getField();
    // The key column at index fills the {id} placeholder through its data type's formatting; for
    // example, a key that formats as 42 turns "data/contact/{id}" into "data/contact/42".
    deleteUrl = deleteUrl.replace("{id}",
        field.getDataType().formatValue(values[index], field, sess).toString());

    HttpDelete del = new HttpDelete(deleteUrl);
    sess.execute(del, RequestKind.DELETE, null,
        "DELETE");

    // Delete returns null instead of a Result, and the response body is not read.
    return null;
  }

  @Override
  public Result update(Session sess, DataRequest request) throws AuthException {

    ZephyrTable entity = ((RowContext) request).entity;

    if (!entity.isUpdatable()) {
      throw errorFactory.createError("The table " + entity.getName() + " is marked read-only.");
    }

    ColumnMetadata[] fields = ((RowContext) request).fields;
    int index = ((RowContext) request).index;
    Object[] values = ((RowContext) request).values;

    // Serializes the row into a JSON body under FieldValueWriter's update rules, which skip
    // non-updatable columns other than ID.
    RowChange req = buildPayload(this, sess, entity, fields, index, values,
        RequestKind.UPDATE);
    ChangeResult result = new ChangeResult();

    String updatePath = entity.getUpdatePath();
    if (null == updatePath) {
      ApiEndpoint[] entityLinks = entity.getPaths();
      updatePath = entityLinks[entityLinks.length - 1].getPath();
    }

    String updateUrl = resolveStandardUrl(updatePath);
    ZephyrField field = (ZephyrField) fields[index].getField();
    updateUrl = updateUrl.replace("{id}",
        field.getDataType().formatValue(values[index], field, sess).toString());
    HttpEntityEnclosingRequestBase update = new HttpPut(updateUrl);
    update.setEntity(new StringEntity(req.getBody(), CoreUtils.DEFAULT_CHARSET));

    sess.execute(update, RequestKind.UPDATE, null,
        "UPDATE");

    // Always returns an empty ChangeResult, whatever the response holds.
    return result;
  }

  @Override
  public Result insert(Session sess, DataRequest request) throws AuthException {

    ZephyrTable entity = ((RowContext) request).entity;

    if (!entity.isInsertable()) {
      throw errorFactory.createError("The table " + entity.getName() + " is marked read-only.");
    }

    ColumnMetadata[] fields = ((RowContext) request).fields;
    int index = ((RowContext) request).index;
    Object[] values = ((RowContext) request).values;

    RowChange req = buildPayload(this, sess, entity, fields, index, values,
        RequestKind.INSERT);
    ChangeResult result = new ChangeResult();

    String addPath = entity.getInsertPath();
    if (null == addPath) {
      ApiEndpoint[] entityLinks = entity.getPaths();
      addPath = entityLinks[entityLinks.length - 1].getPath();
    }

    String addUrl = resolveStandardUrl(addPath);
    // A leftover placeholder such as {id} means the path points at an existing record and cannot
    // take a POST.
    if (addUrl.indexOf('{') > -1) {
      throw errorFactory.createError(
          "The table " + entity.getName() + " has no suitable insert path.");
    }

    HttpEntityEnclosingRequestBase add = new HttpPost(addUrl);
    add.setEntity(new StringEntity(req.getBody(), CoreUtils.DEFAULT_CHARSET));
    CharsetUtils response = sess.execute(add, RequestKind.INSERT, null,
        "INSERT");

    ZephyrField field = (ZephyrField) fields[index].getField();
    ZephyrDataType handler = field.getDataType();
    Object generatedId = req.getValue();
    // When the payload carries no value, the new id is read from the response JSON under the key
    // column's name and parsed by that column's data type.
    if (null == generatedId) {
      generatedId = handler
          .parseValue(response.getJson().get(field.getName()).asText(), field, sess);
    }

    // The id must parse as a positive long: 0 or a negative id raises error 9936, and a
    // non-numeric one makes parseLong throw NumberFormatException.
    if (Long.parseLong(String.valueOf(generatedId)) <= 0) {
      throw ExceptionFactory.create(
          "Insert failed. This can happen when the inserted data has invalid value or is not in correct format. Please check the data and try again.",
          "HY000", 9936);
    }

    // Writes the generated id back into the caller's values array, so the key column holds it
    // after the insert.
    values[index] = generatedId;

    return result;
  }

  /**
   * Builds a fresh JSON object, lets FieldValueWriter fill it from the row and stores its text as
   * the request body; the RowChange value is not set here.
   */
  protected RowChange buildPayload(EloquaTableAdapter owner, Session sess,
      ZephyrTable entity, ColumnMetadata[] fields, int index, Object[] values, RequestKind kind) {

    ObjectNode target = CoreUtils.JSON_MAPPER.createObjectNode();

    RowChange result = new RowChange();

    FieldValueWriter
        .populateFields(entity, target, sess, fields, index, values, kind);

    result.setBody(target.toString());

    return result;
  }
}
