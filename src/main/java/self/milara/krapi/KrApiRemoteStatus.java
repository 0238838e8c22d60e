package self.milara.krapi;

/**
 * Remote status codes of Krapi
 */
enum KrApiRemoteStatus
{
  /**
   * The remote "status" string is trimmed and upper-cased before it is matched.
   */
  OK,
  ERROR,
  CHOICER,
  REDIRECTOR;
};
