/*
 * Response with status, message and a list of UF entries, each holding an id and a uf string that
 * toString returns.
 */
package br.com.a5.lets.model;

import java.io.Serializable;
import java.util.List;

public class StateModel implements Serializable {
    private static final long serialVersionUID = -4162117777182940871L;

    public class UF {
        public Integer ufId;
        public String uf;

        @Override
        public String toString() {
            return this.uf;
        }
    }

    public String message;
    public Boolean status;
    public List<UF> ufs;

    /**
     * Null ufs give null; otherwise one uf string per entry is returned, in list order.
     */
    public String[] getUfsList() {
        String[] lista = null;
        if (ufs != null) {
            lista = new String[ufs.size()];
            for (int i = 0; i < ufs.size(); i++)
                lista[i] = ufs.get(i).toString();
        }
        return lista;
    }
}
