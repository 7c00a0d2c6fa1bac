package com.obvavik.base.generator;

import java.io.IOException;

/**
 * Produces the content of a response from a request.
 */
public interface Generator {

  /**
   * Writes the response to the request.
   *
   * @param req The generator request
   * @param res The generator response
   * @throws IOException If thrown while writing the response
   */
  void process(GeneratorRequest req, GeneratorResponse res) throws IOException;

  /**
   * Runs a generator: reports what its {@link Requires} annotation asks for and the request lacks,
   * otherwise processes the request; a runtime exception is reported as an error.
   *
   * @param generator The generator
   * @param req       The generator request
   * @param res       The generator response
   * @throws IOException If thrown while writing the response
   */
  static void run(Generator generator, GeneratorRequest req, GeneratorResponse res) throws IOException {
    RequireErrorID missing = RequireErrorID.check(generator, req);
    if (missing != null) {
      GeneratorStatus status = RequireErrorID.isNotFoundError(missing.id()) ? GeneratorStatus.NOT_FOUND : GeneratorStatus.BAD_REQUEST;
      res.setError(status, missing);
      return;
    }
    try {
      generator.process(req, res);
    } catch (RuntimeException ex) {
      req.getLogger(generator).error("Generator failed", ex);
      res.setError(GeneratorStatus.SERVER_ERROR, FrameworkErrorID.EXCEPTION_CAUGHT);
    }
  }

}
