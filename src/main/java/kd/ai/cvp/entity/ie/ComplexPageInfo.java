package kd.ai.cvp.entity.ie;

import java.io.Serializable;

/**
 * Page information of a complex-document or extraction result. The lists of it are only stored
 * (pageinfo_tag) and passed on; no code reads a member, so it declares none.
 */
public class ComplexPageInfo implements Serializable {

    private static final long serialVersionUID = 1L;
}
