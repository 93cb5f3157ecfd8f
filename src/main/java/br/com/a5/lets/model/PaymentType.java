package br.com.a5.lets.model;

/**
 * Payment methods. Gson and valueOf match these constant names exactly.
 */
public enum PaymentType {
    CREDIT_CARD,            //Pagamento por cartao
    ACCOUNT_DEBIT,          //Pagamento por debito em conta corrente
    BANK_SLIP,              //Pagamento por boleto bancario
    FULL_DISCOUNT_COUPON,   //Pagamento por cupom
    ONE_CLICK_PAYMENT,      //Pagamento por 1 clique
    PAYPAL,                 //Pagamento por paypal
    ITG                     //Pagamento por itg
}
