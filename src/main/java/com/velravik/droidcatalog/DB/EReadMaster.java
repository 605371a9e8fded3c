package com.velravik.droidcatalog.DB;

/*
Indica si se busca en un Articulo del Encoder un Id, un Bus, un señal de tiempos o una ant
*/
public enum EReadMaster
{
    ID,
    BUS,
    SIG,
    ANT
}
