package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPurgeControllerBase;

/**
 * The purge controller of recordable stores: purges the entries older than the store's DVR window
 * as the recording time advances (see {@link DvrPurgeControllerBase})
 */
public class DvrPurgeController extends DvrPurgeControllerBase
{
}
