/*
 * Lists the error codes and default English messages for failures in URI, document, fragment,
 * version, upload and XRef handling, each as an enum constant implementing ErrorID. Each constant
 * passes its numeric code and message to the private constructor, which stores them in final
 * fields. id() and message() then return those values unchanged. The codes run from 0x1201 to
 * 0x124D, with a separate XRef block from 0x6201 to 0x6203. Because constants are shared
 * singletons, the message text is the same for every request that reports the error.
 */
package com.obvavik.base.generator;

/**
 * URI Error IDs Enumeration.
 *
 */
public enum URIErrorID implements ErrorID {

  // Filename errors
  ILLEGAL_FILENAME(0x1201,"Illegal character in filename."),
  ILLEGAL_ARCHIVE(0x1202, "The 'archive' folder for a group cannot be removed."),

  // Archive & RSS errors
  ALREADY_ARCHIVED(0x1203, "The URI is already archived."),

  // Move & Copy errors
  NO_DEFAULT_GROUPURI( 0x1204, "There is no default Group URI."),

  //Processing errors
  NOT_A_FOLDER(0x1205, "The URI is not a folder."),
  UNSUPPORTED_MEDIA_TYPE(0x1206, "The URI is not the correct media type."),
  NO_URIS_TO_PROCESS(0x1207, "No URIs to process."),
  NO_SCHEMA_SPECIFIED(0x1208,"Missing schema or schematron to validate."),

  //Document errors
  DOCUMENT_ID_EXISTING(0x1209,"The document ID is already being used."),
  INVALID_DOCUMENT_ID(0x120A,"Document ID has invalid characters."),
  XREF_PROCESSING_ERROR(0x120B,"Error processing XRefs."),
  FRAGMENT_CREATION_ERROR(0x120C,"Error creating fragment."),
  VALIDATION_ERROR(0x120D,"Content validation error."),
  INVALID_DATE(0x120E,"Date is invalid."),
  EDIT_CLASH(0x120F,"Someone has modified this content while you were viewing it."),
  
  // URL errors
  EXISTING_URL(0x1211,"There is already a URI with this URL."),
  INVALID_URL(0x1212,"Invalid URL."),
  
  // File errors
  URI_NOT_FOUND(0x1213,"URI not found."),
  INVALID_SIZE(0x1214,"Invalid size."),
  EDIT_NOT_FOUND(0x1215,"Edit not found."),
  INVALID_DESTINATION(0x1216,"Invalid destination."),
  
  // General errors
  AMBIGUOUS_REQUEST(0x1217,"Two contradictory parameters have been specified."),
  
  // Fragment errors
  FRAGMENT_NOT_FOUND(0x1218,"Fragment not found."),

  // Transclusion errors
  IN_ANOTHER_DEFAULT_GROUP_FOLDER(0x1219,"URI is in the default group folder for another group."),

  // Create Document or Fragment errors
  FRAGMENT_NOT_IN_STRUCTURE(0x1220,"Fragment not in structure."),
  STATUS_REQUIRED(0x1221,"Status is required."),
  /**
   * The pattern and the 250-character limit exist only as message text; the enum carries this text
   * and checks nothing itself.
   */
  INVALID_PUBLICATION_ID(0x1222,"Invalid publication ID must follow pattern [a-zA-Z0-9_-]+ and not be more than 250 characters."),
  INVALID_PUBLICATION_TYPE(0x1223,"Invalid publication type must follow pattern [a-zA-Z0-9_]+ and not be more than 250 characters."),
  XREF_LOOP(0x1224,"XRef loop detected."),
  FRAGMENT_CASE_MISMATCH(0x1225,"A fragment with this ID exists with a different case."),

  // Move & Copy errors
  INVALID_URL_DOMAIN(0x1226, "Domain is not allowed for this URL type."),
  INVALID_URL_MEDIATYPE(0x1227, "Media type is not allowed for this URL type."),
  NOT_ARCHIVED(0x1228, "The URI is not archived."),
  PREVIOUS_LOCATION_UNKNOWN(0x1229, "The previous location of the URI is unknown."),
  FOLDER_MISSING(0x122A, "The folder is missing."),
  FOLDER_INVALID(0x122B, "The folder is invalid."),
  FRAGMENT_EXISTS(0x122C, "The fragment already exists."),
  FRAGMENT_INVALID(0x122D, "The fragment is invalid."),
  /**
   * The doubled backslash in the Java literal becomes a single one, so the message reads
   * [a-zA-Z0-9_\-,]* with an escaped hyphen.
   */
  LABELS_INVALID(0x122E, "Invalid labels - must follow pattern [a-zA-Z0-9_\\-,]*"),
  PRIORITY_INVALID(0x122F, "Invalid priority - must follow pattern [a-zA-Z0-9, _-]+"),
  STATUS_INVALID(0x1230, "Invalid status - must follow pattern [a-zA-Z0-9, _-]+"),
  PUBLICATION_ID_EXISTING(0x1231,"The publication ID is already being used"),
  INVALID_DOCUMENT_TYPE(0x1232,"The document or URL type is not valid."),
  NOTIFICATION_SUBJECT_TOO_LONG(0x1233, "The notification subject cannot be more than 250 characters."),
  GROUPURI_NOT_FOUND(0x1234, "No group URI found for path."),
  PUBLICATION_CREATE_FAILED(0x1235, "Failed to create publication."),
  NO_ORIGINAL_CONTENT(0x1236, "Fragment has no original content."),
  INVALID_FRAGMENT_LOCATION(0x1237, "No valid location for the fragment."),
  FRAGMENT_TEMPLATE_NOT_FOUND(0x1238, "Fragment template not found."),
  DEFAULT_FRAGMENT(0x1239, "The default fragment cannot be deleted."),
  STRUCTURE_INVALID(0x123A, "Document structure is invalid."),
  VERSION_NOT_FOUND(0x123B, "Version not found."),
  INVALID_RANGE(0x123C, "Invalid version or edit range."),
  TRANSFORMATION_NOT_FOUND(0x123D, "Transformation not found."),
  PUBLICATION_NOT_FOUND(0x123E, "Publication not found."),
  PROCESS_FAILED(0x123F, "The URI process failed."),
  NOT_EXTERNAL(0x1240, "The URI is not external."),
  MERGE_WITH_ITSELF(0x1241, "A URL cannot be merged with itself."),
  INSPECT_FAILED(0x1242, "Failed to inspect file."),
  INVALID_UPLOAD_ID(0x1243, "Invalid upload ID."),
  INVALID_SCHEMA(0x1244, "Schema must be a schematron (.sch) file."),
  VERSION_NAME_REQUIRED(0x1245, "A version name is required."),
  VERSION_NAME_INVALID(0x1246, "Version name cannot be 'original' or 'current' or more than 250 characters."),
  VERSION_CREATE_FAILED(0x1247, "Failed to create version."),
  NOT_IN_CONTEXT(0x1248, "Source is not within context."),
  NOT_IN_GROUP(0x1249, "Source does not belong to the group."),
  MANIFEST_NOT_FOUND(0x124A, "Loading zone manifest file not found."),
  INVALID_XMLSPEC(0x124B, "Invalid xmlspec."),
  INVALID_ZIP(0x124C, "Invalid zip file."),
  /**
   * Last code in the 0x12xx run; continuing that run would start at 0x124E.
   */
  BATCH_ACTION_FAILED(0x124D, "Batch action failed."),

  //XREF errors
  UNABLE_TO_RETRIEVE_XREFS(0x6201, "Unable to retrieve XRefs"),
  INVALID_PSML_CONFIG_FILE(0x6202,"Invalid PSML configuration file"),
  UNABLE_TO_GENERATE_CONFIG_FILE(0x6203,"Unable to generate PSML config file");


  /** The unique ID of this error (the lowest bits). */
  private final int id;

  /** The default message. */
  private final String message;

  /**
   * Creates a new error ID.
   *
   * @param id      the unique identifier for the error.
   * @param message the default message.
   *
   * @throws IndexOutOfBoundsException If the id is negative.
   */
  private URIErrorID(int id, String message) {
    // Only negative codes are rejected and no upper bound is checked. Every listed code is at most
    // 0x6203, so all of them still fit in 16 bits. A bad code fails while the enum class is being
    // initialised, so every constant becomes unusable, not just the faulty one.
    if (id < 0) throw new IndexOutOfBoundsException("Error ID must be >= 0");
    this.id = id;
    this.message = message;
  }

  /**
   * @return The error ID (16 bits).
   */
  @Override
  public int id() {
    // Returns the code exactly as given to the constructor, with no base offset or masking
    // applied; ILLEGAL_FILENAME yields 0x1201, which is 4609.
    return this.id;
  }

  /**
   * @return The default message for this error.
   */
  @Override
  public String message() {
    // Returns the fixed default text from the constructor; any detail specific to a request has to
    // be carried outside this enum.
    return this.message;
  }
}
