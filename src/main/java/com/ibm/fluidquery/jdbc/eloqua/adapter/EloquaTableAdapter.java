package com.ibm.fluidquery.jdbc.eloqua.adapter;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import com.ibm.fluidquery.eloquaphoenix.api.AuthException;
import com.ibm.fluidquery.eloquaphoenix.api.BaseTableAdapter;
import com.ibm.fluidquery.eloquaphoenix.api.RowRequest;
import com.ibm.fluidquery.eloquaphoenix.api.RowResult;
import com.ibm.fluidquery.eloquaphoenix.api.Session;
import com.ibm.fluidquery.eloquaphoenix.api.SqlErrors;
import com.ibm.fluidquery.eloquaphoenix.api.core.ApiResponse;
import com.ibm.fluidquery.eloquaphoenix.api.core.ApiUtils;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestKind;
import com.ibm.fluidquery.eloquaphoenix.api.core.RequestPayload;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.ColumnMeta;
import com.ibm.fluidquery.eloquaphoenix.api.metadata.EntityMetadata;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ErrorFactory;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.OperationResult;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrEntity;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrField;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.ZephyrLink;
import com.ibm.fluidquery.eloquaphoenix.api.zephyr.type.FieldTypeHandler;

/*

Eloqua table operations

 */
public class EloquaTableAdapter extends BaseTableAdapter {

  /**
   * Null until discoverEndpoints runs; every resolve call depends on it being set first.
   */
  private String          standardApiUrl;
  private String          bulkApiUrl;

  private final ErrorFactory errorFactory;

  public ErrorFactory getErrorFactory() {
    return errorFactory;
  }

  /**
   * Replaces the "{version}" placeholder in both URL templates returned by the /id call.
   */
  private static final String API_VERSION = "2.0";

  public EloquaTableAdapter(Session sess) {
    super(sess);

    // The session's metadata provider must also be an ErrorFactory, or this cast throws
    // ClassCastException.
    this.errorFactory = (ErrorFactory) sess.getMetadataProvider();
  }

  @Override
  public void discoverEndpoints(Session sess) throws AuthException {
    // A blank or missing serverName falls back to login.eloqua.com.
    String serverName = sess.getConfig().getString("serverName");
    if (ApiUtils.isBlank(serverName)) {
      serverName = "login.eloqua.com";
    }

    HttpGet get = new HttpGet("https://" + serverName + "/id");
    // The /id response carries the standard and bulk REST URL templates read below.
    ApiResponse response = sess.execute(get, RequestKind.API, null, "login");

    standardApiUrl = ApiUtils
        .getText(ApiUtils.findNode(response.getJson(), "urls/apis/rest/standard"), null)
        .replace("{version}", API_VERSION);
    bulkApiUrl = ApiUtils
        .getText(ApiUtils.findNode(response.getJson(), "urls/apis/rest/bulk"), null)
        .replace("{version}", API_VERSION);
  }

  @Override
  public void close(Session sess) throws AuthException {
    /* EMPTY */
  }

  /**
   * Drops one leading slash before appending, e.g. "/data/contact/{id}" becomes base +
   * "data/contact/{id}". An empty path makes charAt(0) throw.
   */
  final String resolveStandardUrl(String path) {
    return standardApiUrl + (path.charAt(0) == '/' ? path.substring(1) : path);
  }

  final String resolveBulkUrl(String path) {
    return bulkApiUrl + (path.charAt(0) == '/' ? path.substring(1) : path);
  }

  @Override
  public RowResult deleteRow(Session sess, RowRequest request) throws AuthException {

    // The request must be a RowContext; fields and values are parallel arrays, and index points at
    // the key column.
    ZephyrEntity entity = (ZephyrEntity) ((RowContext) request).entity;

    if (!entity.isDeletable()) {
      throw errorFactory.createError("The table " + entity.getName() + " is marked read-only.");
    }

    ColumnMeta[] fields = ((RowContext) request).fields;
    int index = ((RowContext) request).index;
    Object[] values = ((RowContext) request).values;

    String deletePath = entity.getDeletePath();
    // Without an explicit delete path, the href of the entity's last link is used.
    if (null == deletePath) {
      ZephyrLink[] entityLinks = entity.getLinks();
      deletePath = entityLinks[entityLinks.length - 1].getHref();
    }

    String deleteUrl = resolveStandardUrl(deletePath);
    ZephyrField field = (ZephyrField) fields[index].getField();
    // The key value is converted by its type handler before it replaces "{id}" in the URL.
    deleteUrl = deleteUrl.replace("{id}",
        field.getTypeHandler().toApiValue(values[index], field, sess).toString());

    HttpDelete del = new HttpDelete(deleteUrl);
    // The response is not inspected, and the method always returns null.
    sess.execute(del, RequestKind.DELETE, null,
        sess.getSettings().getHttp().getTimeout());

    return null;
  }

  @Override
  public RowResult updateRow(Session sess, RowRequest request) throws AuthException {

    ZephyrEntity entity = (ZephyrEntity) ((RowContext) request).entity;

    if (!entity.isUpdatable()) {
      throw errorFactory.createError("The table " + entity.getName() + " is marked read-only.");
    }

    ColumnMeta[] fields = ((RowContext) request).fields;
    int index = ((RowContext) request).index;
    Object[] values = ((RowContext) request).values;

    // The body covers every column. On UPDATE, FieldValueWriter leaves out non-updatable columns
    // other than ID.
    RequestPayload req = buildPayload(this, sess, entity, fields, index, values,
        RequestKind.UPDATE);
    OperationResult result = new OperationResult();

    String updatePath = entity.getUpdatePath();
    // Same fallback as delete: the last link's href.
    if (null == updatePath) {
      ZephyrLink[] entityLinks = entity.getLinks();
      updatePath = entityLinks[entityLinks.length - 1].getHref();
    }

    String updateUrl = resolveStandardUrl(updatePath);
    ZephyrField field = (ZephyrField) fields[index].getField();
    updateUrl = updateUrl.replace("{id}",
        field.getTypeHandler().toApiValue(values[index], field, sess).toString());
    HttpEntityEnclosingRequestBase update = new HttpPut(updateUrl);
    update.setEntity(new StringEntity(req.getBody(), ApiUtils.CHARSET));

    sess.execute(update, RequestKind.UPDATE, null,
        sess.getSettings().getHttp().getTimeout());

    // Always returns an empty OperationResult, whatever the response holds.
    return result;
  }

  @Override
  public RowResult insertRow(Session sess, RowRequest request) throws AuthException {

    ZephyrEntity entity = (ZephyrEntity) ((RowContext) request).entity;

    if (!entity.isInsertable()) {
      throw errorFactory.createError("The table " + entity.getName() + " is marked read-only.");
    }

    ColumnMeta[] fields = ((RowContext) request).fields;
    int index = ((RowContext) request).index;
    Object[] values = ((RowContext) request).values;

    RequestPayload req = buildPayload(this, sess, entity, fields, index, values,
        RequestKind.INSERT);
    OperationResult result = new OperationResult();

    // Same fallback as delete: the last link's href.
    String addPath = entity.getInsertPath();
    if (null == addPath) {
      ZephyrLink[] entityLinks = entity.getLinks();
      addPath = entityLinks[entityLinks.length - 1].getHref();
    }

    String addUrl = resolveStandardUrl(addPath);
    // A URL that still holds a placeholder such as "{id}" cannot be posted, so the insert is
    // refused before any request is sent.
    if (addUrl.indexOf('{') > -1) {
      throw errorFactory.createError(
          "The table " + entity.getName() + " has no suitable insert path.");
    }

    HttpEntityEnclosingRequestBase add = new HttpPost(addUrl);
    add.setEntity(new StringEntity(req.getBody(), ApiUtils.CHARSET));
    ApiResponse response = sess.execute(add, RequestKind.INSERT, null,
        sess.getSettings().getHttp().getTimeout());

    ZephyrField field = (ZephyrField) fields[index].getField();
    FieldTypeHandler handler = field.getTypeHandler();
    // A generated id in the payload takes precedence. Otherwise it is read from the response JSON
    // under the key column's name.
    Object generatedId = req.getGeneratedId();
    if (null == generatedId) {
      generatedId = handler
          .parseValue(response.getJson().get(field.getName()).asText(), field, sess);
    }

    // The id must parse as a long. Zero or a negative value is reported as a failed insert, and a
    // non-numeric id throws NumberFormatException.
    if (Long.parseLong(String.valueOf(generatedId)) <= 0) {
      throw SqlErrors.create(
          "Insert failed. This can happen when the inserted data has invalid value or is not in correct format. Please check the data and try again.",
          "HY000", 9936);
    }

    // Writes the new key back into the caller's values array at the key column.
    values[index] = generatedId;

    return result;
  }

  /**
   * Serialises the row into a JSON object and stores it as the payload body.
   */
  protected RequestPayload buildPayload(EloquaTableAdapter owner, Session sess,
      EntityMetadata entity, ColumnMeta[] fields, int index, Object[] values, RequestKind kind) {

    ObjectNode target = ApiUtils.MAPPER.createObjectNode();

    RequestPayload result = new RequestPayload();

    FieldValueWriter
        .populateFields((ZephyrEntity) entity, target, sess, fields, index, values, kind);

    result.setBody(target.toString());

    return result;
  }
}
