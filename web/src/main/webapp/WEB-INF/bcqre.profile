# Profile of the 2D-barcode issuer. The issuer here is a stand-in (stubs/, see README) that
# only needs its profile file to exist.
