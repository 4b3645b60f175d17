/*
 * Contract for building a search index from a configuration and pushing the configuration's
 * records into it, either as whole documents or as partial updates.
 */
package kd.scm.pbd.domain.service;

import kd.scm.pbd.domain.model.esconfig.EsConfig;
import kd.scm.pbd.domain.model.esconfig.EsSyncResult;

public interface EsConfigService {

    void initIndex(EsConfig esConfig);

    EsSyncResult dataSync(EsConfig esConfig);

    EsSyncResult dataUpdate(EsConfig esConfig);
}
